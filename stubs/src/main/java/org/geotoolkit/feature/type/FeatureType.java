/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature.type;

import java.util.Collections;
import java.util.List;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * Name and ordered property descriptors of a kind of feature.
 */
public class FeatureType {

    private final GenericName name;
    private final List<PropertyDescriptor> descriptors;
    private final int geometryIndex;

    public FeatureType(final GenericName name, final List<PropertyDescriptor> descriptors, final String defaultGeometry) {
        this.name = name;
        this.descriptors = Collections.unmodifiableList(descriptors);
        this.geometryIndex = defaultGeometry == null ? -1 : indexOf(defaultGeometry);
    }

    public GenericName getName() {
        return name;
    }

    public List<PropertyDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * @return The index of the named property, -1 when absent.
     */
    public int indexOf(final String name) {
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).getName().tip().toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The named descriptor, null when absent.
     */
    public PropertyDescriptor getDescriptor(final String name) {
        final int i = indexOf(name);
        return i < 0 ? null : descriptors.get(i);
    }

    public PropertyDescriptor getGeometryDescriptor() {
        return geometryIndex < 0 ? null : descriptors.get(geometryIndex);
    }

    /**
     * @return The CRS of the default geometry, null when none.
     */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return geometryIndex < 0 ? null : descriptors.get(geometryIndex).getCoordinateReferenceSystem();
    }
}
