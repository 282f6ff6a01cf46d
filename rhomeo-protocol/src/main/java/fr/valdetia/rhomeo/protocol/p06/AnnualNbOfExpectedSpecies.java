/*
 * Supplies integer, dimensionless indices for the indicator injected under the I10 qualifier. Each
 * index is a DefaultIndex holding the value, this provider and an integer key. The provider is
 * registered under its NAME constant and labelled by a single alias.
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
import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(AnnualNbOfExpectedSpecies.NAME)
public class AnnualNbOfExpectedSpecies implements IndexSpi<Integer, Integer>, InternationalResource, InternationalDescription {

    public static final String NAME = "fr.valdetia.rhomeo.protocol.p06.AnnualNbOfExpectedSpecies";

    @Autowired @Qualifier("I10") private Indicator indicator;

    @Override
    public Unit<Dimensionless> getUnit() {
        return Unit.ONE;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    public Index<Integer> createIndex(Integer value, Integer point) {
        // The raw cast adapts the untyped DefaultIndex to Index<Integer>.
        return (Index) new DefaultIndex(value, this, point);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singletonList("Nb espèces attendues");
    }

    @Override
    public String getRemarks() {
        return null;
    }

    /**
     * Every tie under the default ordering, even against itself, returns -1, which places this
     * provider first; AnnualRateRichness returns 1 against it, which agrees.
     */
    @Override
    public int compareTo(IndexSpi o) {
        int comparison = IndexSpi.super.compareTo(o);

        if (comparison == 0) {
            return -1;
        }
        return comparison;
    }
}
