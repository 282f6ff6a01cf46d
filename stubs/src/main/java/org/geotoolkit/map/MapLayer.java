/*
 * Replacement for org.geotoolkit.map, which no registry serves: only what the program calls.
 */
package org.geotoolkit.map;

import org.opengis.geometry.Envelope;

/**
 * A layer of a map, with its extent.
 */
public abstract class MapLayer extends MapItem {

    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public abstract Envelope getBounds();
}
