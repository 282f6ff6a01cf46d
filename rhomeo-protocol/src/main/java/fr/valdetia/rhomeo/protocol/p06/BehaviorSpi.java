/*
 * Supplies percentage indices for the I10 indicator, keyed by an integer entity and accepting any
 * Number as value. The indicator is injected here by type rather than by qualifier. The provider's
 * name is a fixed string rather than a class-name constant, and one alias and a remark describe
 * it.
 */
package fr.valdetia.rhomeo.protocol.p06;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BehaviorSpi implements IndexSpi<Number, Integer> {

    @Autowired I10 indic;

    @Override
    public Unit<?> getUnit() {
        return NonSI.PERCENT;
    }

    @Override
    public Indicator getIndicator() {
        return indic;
    }

    /**
     * Computed as a Float; a value restored from the saved results comes back as a Double.
     */
    @Override
    public Index createIndex(Number value, Integer entity) {
        return (Index) new DefaultIndex(value, this, entity);
    }

    @Override
    public String getName() {
        return "behaviorIndex";
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("Niveau d'autochtonie (%)");
    }

    @Override
    public String getRemarks() {
        return "Pourcentage de comportements immature, de ponte ou d'exuvie observé";
    }

    /**
     * Every tie returns 1, so this provider sorts after any provider the default ordering
     * considers equal, consistent with AnnualRateRichness returning -1 against it.
     */
    @Override
    public int compareTo(IndexSpi o) {
        int comparison = IndexSpi.super.compareTo(o);

        if (comparison == 0) {
            return 1;
        }
        return comparison;
    }
}
