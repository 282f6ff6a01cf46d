/*
 * Replacement for org.geotoolkit.data.kml.model, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.kml.model;

/**
 * A KML geometry.
 */
public interface AbstractGeometry {
}
