/*
 * Provides the yearly soil humidity index of indicator I01. createIndex wraps a value and a year
 * in a DefaultIndex linked back to this provider, and the unit is dimensionless.
 */
package fr.valdetia.rhomeo.protocol.p01;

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

@Component(AnnualAverageSoilHumidity.NAME)
public class AnnualAverageSoilHumidity implements IndexSpi<Double, Integer> {

    public static final String NAME = "fr.valdetia.rhomeo.protocol.p01.AnnualAverageSoilHumidity";
    
    /**
     * Injected by Spring with the indicator bean qualified I01, and null until that happens.
     */
    @Autowired
    @Qualifier("I01")
    private Indicator indicator;

    @Override
    public Unit<Dimensionless> getUnit() {
        return Unit.ONE;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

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
        // Shares the alias I01 with the per-point provider.
        return Collections.singleton("I01");
    }

    @Override
    public String getRemarks() {
        // Returns null because this index has no remarks.
        return null;
    }

}
