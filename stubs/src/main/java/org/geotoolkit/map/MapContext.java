/*
 * Replacement for org.geotoolkit.map, which no registry serves: only what the program calls.
 */
package org.geotoolkit.map;

import java.util.ArrayList;
import java.util.List;
import org.opengis.geometry.Envelope;

/**
 * The layers of a map and the area it shows.
 */
public class MapContext extends MapItem {

    private final List<MapLayer> layers = new ArrayList<>();
    private Envelope areaOfInterest;

    public List<MapLayer> layers() {
        return layers;
    }

    public void setAreaOfInterest(final Envelope area) {
        // This stub stores the area but never reads it back.
        this.areaOfInterest = area;
    }
}
