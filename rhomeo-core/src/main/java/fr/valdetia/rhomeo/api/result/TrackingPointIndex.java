/*
 * Index attached to a tracking point, which must be non-null.
 */
package fr.valdetia.rhomeo.api.result;

import fr.valdetia.rhomeo.api.data.TrackingPoint;

import javax.validation.constraints.NotNull;

public interface TrackingPointIndex<T extends Number> extends Index<T>{
    @NotNull
    TrackingPoint getPoint();
}
