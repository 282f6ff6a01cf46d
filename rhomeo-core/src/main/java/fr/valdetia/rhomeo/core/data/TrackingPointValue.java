package fr.valdetia.rhomeo.core.data;

import fr.valdetia.rhomeo.api.data.TrackingPoint;

//TODO : vérifier si cette class peut etre momdifier
public class TrackingPointValue implements Comparable<TrackingPointValue>{
    
    private final TrackingPoint trackingPoint;
    private final Double value;
    
    public TrackingPointValue(TrackingPoint trackingPoint, Double value) {
        this.trackingPoint = trackingPoint;
        this.value = value;
    }

    public TrackingPoint getTrackingPoint() {
        return trackingPoint;
    }

    public Double getValue() {
        return value;
    }
    
    @Override 
    public int compareTo(TrackingPointValue o) {
        // Null values sort last. A null value compares equal to another null value and greater
        // than anything else, and any value compares less than a null one or a null argument.
        if (value == null) {
            return o != null && o.getValue() == null ? 0 : 1;
        }
        if (o == null || o.getValue() == null) {
            return -1;
        }
        return getValue().compareTo(o.getValue());
    }
}
