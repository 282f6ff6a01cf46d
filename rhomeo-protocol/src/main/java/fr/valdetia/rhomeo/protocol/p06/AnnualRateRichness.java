/*
 * Supplies percentage-valued indices for the indicator injected under the I10 qualifier, each
 * keyed by an integer and wrapped with this provider in a DefaultIndex. Its ordering places it
 * between the expected-species count and the behaviour index when the default comparison ties.
 */
package fr.valdetia.rhomeo.protocol.p06;

import fr.valdetia.rhomeo.api.InternationalDescription;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(AnnualRateRichness.NAME)
public class AnnualRateRichness implements IndexSpi<Double, Integer>, InternationalResource, InternationalDescription {

    public static final String NAME = "fr.valdetia.rhomeo.protocol.p06.AnnualRateRichness";

    @Autowired @Qualifier("I10") private Indicator indicator;

    @Override
    public Unit<Dimensionless> getUnit() {
        return NonSI.PERCENT;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    public Index<Double> createIndex(Double value, Integer point) {
        return (Index) new DefaultIndex(value, this, point);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singletonList("Sobs/Strue (%)");
    }

    @Override
    public String getRemarks() {
        return null;
    }

    /**
     * Ties are broken only against the two sibling providers: this one sorts after
     * AnnualNbOfExpectedSpecies (1) and before BehaviorSpi (-1). Both of those return the matching
     * opposite sign, so the order is expected species, richness, behaviour. Ties with any other
     * provider stay 0.
     */
    @Override
    public int compareTo(IndexSpi o) {
        int comparison = IndexSpi.super.compareTo(o);

        if (comparison == 0) {
            if (o instanceof AnnualNbOfExpectedSpecies) {
                return 1;
            } else if (o instanceof BehaviorSpi) {
                return -1;
            }
        }

        return comparison;
    }
}
