/*
 * Spring bean that creates yearly percentage indices for the I05-qualified indicator, keyed by an
 * Integer year rather than a tracking point. I05 names this provider as its default index.
 */
package fr.valdetia.rhomeo.protocol.p05;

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

@Component(AnnualRateSedimentaryDynamics.NAME)
public class AnnualRateSedimentaryDynamics implements IndexSpi<Double, Integer> {

    /**
     * I05.getDefaultIndex returns this constant, so it must stay equal to the bean name.
     */
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p05.AnnualRateSedimentaryDynamics";

    @Autowired
    @Qualifier("I05")
    private Indicator indicator;

    @Override
    public Unit<Dimensionless> getUnit() {
        return NonSI.PERCENT;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    /**
     * The year is passed to DefaultIndex as the index's base.
     */
    @Override
    public Index<Double> createIndex(Double value, Integer year) {
        return new DefaultIndex(value, this, year);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        // This alias is shared with the per-point provider; getName distinguishes them.
        return Collections.singletonList("I05");
    }

    @Override
    public String getRemarks() {
        return null;
    }

}
