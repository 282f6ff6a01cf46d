/*
 * Provides the I01 soil humidity index computed for each tracking point rather than for each year.
 * createIndex builds an AnnualPointAverageSoilHumidityIndex, so every value carries its tracking
 * point and, through it, a year. It shares the I01 indicator and alias with
 * AnnualAverageSoilHumidity.
 */
package fr.valdetia.rhomeo.protocol.p01;

import fr.valdetia.rhomeo.api.InternationalDescription;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(AnnualPointAverageSoilHumidity.NAME)
public class AnnualPointAverageSoilHumidity implements IndexSpi<Double, TrackingPoint>, InternationalResource, InternationalDescription {
    
    /**
     * Used as the Spring bean name and returned by getName.
     */
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p01.AnnualPointAverageSoilHumidity";
    
    @Autowired
    @Qualifier("I01")
    private Indicator indicator;
    
    @Override
    public Unit<?> getUnit() {
        // The value is a dimensionless ratio, so its unit is one.
        return Unit.ONE;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    public Index createIndex(Double value, TrackingPoint trackingPoint) {
        // Passing this provider lets the index reach its unit and indicator.
        return new AnnualPointAverageSoilHumidityIndex(value, this, trackingPoint);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("I01");
    }

    @Override
    public String getRemarks() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
