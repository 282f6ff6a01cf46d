/*
 * Replacement for org.geotoolkit.data.kml.model, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.kml.model;

import org.geotoolkit.feature.Feature;

/**
 * A read KML document.
 */
public class Kml {

    private final Feature feature;

    public Kml(final Feature feature) {
        this.feature = feature;
    }

    /**
     * @return The first placemark: its name, its extended data as text, and its geometry.
     */
    public Feature getAbstractFeature() {
        return feature;
    }
}
