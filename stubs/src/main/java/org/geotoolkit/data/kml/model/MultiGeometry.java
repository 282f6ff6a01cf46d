/*
 * Replacement for org.geotoolkit.data.kml.model, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.kml.model;

import java.util.List;

/**
 * A KML multi-geometry.
 */
public class MultiGeometry implements AbstractGeometry {

    private final List<AbstractGeometry> geometries;

    public MultiGeometry(final List<AbstractGeometry> geometries) {
        this.geometries = geometries;
    }

    public List<AbstractGeometry> getGeometries() {
        return geometries;
    }
}
