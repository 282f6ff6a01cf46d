package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.result.AbstractParametrableIndex;
import fr.valdetia.rhomeo.api.result.TrackingPointIndex;

/**
 * Index value tied to one tracking point. Its year is read from that point, not stored separately.
 */
public class AnnualPointRateEnvironmentHumidityIndex extends AbstractParametrableIndex<Double, TrackingPoint>
        implements TrackingPointIndex<Double> {

    public AnnualPointRateEnvironmentHumidityIndex(Double value, AnnualPointRateEnvironmentHumidity indexSpi, TrackingPoint trackingPoint) {
        super(value, indexSpi, trackingPoint, TrackingPoint.class);
    }

    /**
     * Renvoie l'année de l'index.
     *
     * @return l'année de l'index.
     */
    @Override
    public int getYear() {
        return getPoint().getYear();
    }

    /**
     * Renvoie le point de suivi.
     *
     * @return instance du point de suivi.
     */
    @Override
    public TrackingPoint getPoint() {
        return base;
    }

}
