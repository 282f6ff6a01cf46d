/*
 * Pairs an engorgement index value with the tracking point it was computed for; the year and the
 * point both come from that point.
 */
package fr.valdetia.rhomeo.protocol.p02.index;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.result.AbstractParametrableIndex;
import fr.valdetia.rhomeo.api.result.TrackingPointIndex;

public class AnnualFloreEngorgementPointIndex extends AbstractParametrableIndex<Double, TrackingPoint> implements TrackingPointIndex<Double>{

    public AnnualFloreEngorgementPointIndex(Double value, AnnualFloreEngorgementPoint indexSpi, TrackingPoint trackingPoint) {
        // TrackingPoint.class tells the parent the type of the base object it stores.
        super(value, indexSpi, trackingPoint, TrackingPoint.class);
    }

    @Override
    public int getYear() {
        // The year is not stored separately; it is read from the tracking point each time.
        return base.getYear();
    }

    @Override
    public TrackingPoint getPoint() {
        return base;
    }
    
   
}
