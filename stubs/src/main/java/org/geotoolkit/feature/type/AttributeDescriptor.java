/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature.type;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * Descriptor of a simple value or geometry.
 */
public class AttributeDescriptor extends PropertyDescriptor {

    public AttributeDescriptor(GenericName name, Class<?> binding, int minOccurs, int maxOccurs, CoordinateReferenceSystem crs) {
        super(name, binding, minOccurs, maxOccurs, crs);
    }
}
