/*
 * Supplies percentage-valued indices for the indicator injected under the I10 qualifier. Each
 * index is keyed by an integer year and wrapped in a DefaultIndex that also holds this provider.
 * The provider keeps the default IndexSpi ordering and is labelled by one alias.
 */
package fr.valdetia.rhomeo.protocol.p06;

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

@Component(AnnualRatePopulationIntegrity.NAME)
public class AnnualRatePopulationIntegrity implements IndexSpi<Double, Integer> {

    public static final String NAME = "fr.valdetia.rhomeo.protocol.p06.AnnualRatePopulationIntegrity";

    /**
     * Resolved with the same I10 qualifier as the other annual providers of this package.
     */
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
    public Index<Double> createIndex(Double value, Integer year) {
        // The raw cast adapts the untyped DefaultIndex to Index<Double>.
        return (Index) new DefaultIndex(value, this, year);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singletonList("I10 (%)");
    }

    @Override
    public String getRemarks() {
        return null;
    }
}
