/*
 * Marker type with no methods, used as the element type for extra result values.
 */
package fr.valdetia.rhomeo.api.result;

public interface AdditionalValue {
}
