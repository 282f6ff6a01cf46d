/*
 * Index attached to one tracking point, which requires the value, point and SPI to be non-null at
 * construction. It reads the year from the point on every call instead of storing it. Equality
 * accepts any TrackingPointIndex implementation and compares only value and point, so indexes from
 * different SPIs with the same value and point are equal. Hashing uses the same two fields.
 */
package fr.valdetia.rhomeo.api.result;

import fr.valdetia.rhomeo.api.data.TrackingPoint;

import java.util.Objects;

import org.apache.sis.util.ArgumentChecks;

public class DefaultTrackingPointIndex<V extends Number> implements TrackingPointIndex<V>{

    private final V value;
    private final TrackingPoint location;
    private final IndexSpi spi;

    public DefaultTrackingPointIndex(V value, TrackingPoint location, IndexSpi spi) {
        // ArgumentChecks throws for a null argument, so a constructed instance always has all
        // three fields set.
        ArgumentChecks.ensureNonNull("Value", value);
        ArgumentChecks.ensureNonNull("Tracking point", location);
        ArgumentChecks.ensureNonNull("Index spi", spi);
        this.value = value;
        this.location = location;
        this.spi = spi;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public int getYear() {
        return location.getYear();
    }

    @Override
    public IndexSpi getSpi() {
        return spi;
    }

    @Override
    public TrackingPoint getPoint() {
        return location;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + Objects.hashCode(this.value);
        hash = 47 * hash + Objects.hashCode(this.location);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Checking the interface rather than the class lets other TrackingPointIndex
        // implementations compare equal to this one.
        if(!TrackingPointIndex.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final TrackingPointIndex other = (TrackingPointIndex<?>) obj;
        return Objects.equals(this.value, other.getValue()) && Objects.equals(this.location, other.getPoint());
    }
}
