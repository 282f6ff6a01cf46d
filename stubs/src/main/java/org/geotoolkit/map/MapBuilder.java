/*
 * Replacement for org.geotoolkit.map, which no registry serves: only what the program calls.
 */
package org.geotoolkit.map;

import org.geotoolkit.data.FeatureCollection;

/**
 * Creates map items, contexts and layers.
 */
public final class MapBuilder {

    private MapBuilder() {
    }

    public static MapItem createItem() {
        return new MapItem();
    }

    public static MapContext createContext() {
        return new MapContext();
    }

    public static FeatureMapLayer createFeatureLayer(final FeatureCollection collection) {
        // This stub leaves the layer's style null; Geotoolkit's one-argument builder makes a
        // default style for the collection instead.
        return new FeatureMapLayer(collection, null);
    }

    public static FeatureMapLayer createFeatureLayer(final FeatureCollection collection, final Object style) {
        return new FeatureMapLayer(collection, style);
    }
}
