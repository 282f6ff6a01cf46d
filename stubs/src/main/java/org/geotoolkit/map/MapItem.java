/*
 * Replacement for org.geotoolkit.map, which no registry serves: only what the program calls.
 */
package org.geotoolkit.map;

import java.util.ArrayList;
import java.util.List;

/**
 * A named node of a map, holding other items.
 */
public class MapItem {

    private String name;
    private final List<MapItem> items = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public List<MapItem> items() {
        return items;
    }
}
