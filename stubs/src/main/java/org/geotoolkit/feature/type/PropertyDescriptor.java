/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature.type;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * Name, value class, cardinality and, for geometries, CRS of a feature property.
 */
public class PropertyDescriptor {

    private final GenericName name;
    private final PropertyType type;
    private final int minOccurs, maxOccurs;
    private final CoordinateReferenceSystem crs;

    public PropertyDescriptor(GenericName name, Class<?> binding, int minOccurs, int maxOccurs, CoordinateReferenceSystem crs) {
        this.name = name;
        this.type = new PropertyType(binding);
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
        this.crs = crs;
    }

    public GenericName getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
