/*
 * Binds one soil humidity value to one tracking point, and both the year and the point come from
 * that point.
 */
package fr.valdetia.rhomeo.protocol.p01;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.result.AbstractParametrableIndex;
import fr.valdetia.rhomeo.api.result.TrackingPointIndex;

public class AnnualPointAverageSoilHumidityIndex 
        extends AbstractParametrableIndex<Double, TrackingPoint>
        implements TrackingPointIndex<Double> {

    public AnnualPointAverageSoilHumidityIndex(Double value, AnnualPointAverageSoilHumidity indexSpi, TrackingPoint trackingPoint) {
        // TrackingPoint.class gives the parent class the parameter type.
        super(value, indexSpi, trackingPoint, TrackingPoint.class);
    }

    @Override
    public int getYear() {
        // The year is read from the point each time it is requested.
        return base.getYear();
    }
    
    @Override
    public TrackingPoint getPoint() {
        return base;
    }
}
