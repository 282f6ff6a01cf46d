/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature;

import org.geotoolkit.feature.type.FeatureType;
import org.opengis.util.GenericName;

/**
 * Collects property values, then builds a feature of the given type.
 */
public class FeatureBuilder {

    private final FeatureType type;
    private Object[] values;

    public FeatureBuilder(final FeatureType type) {
        this.type = type;
        values = new Object[type.getDescriptors().size()];
    }

    public void setPropertyValue(final String name, final Object value) {
        final int i = type.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        values[i] = value;
    }

    public void setPropertyValue(final GenericName name, final Object value) {
        setPropertyValue(name.tip().toString(), value);
    }

    public Feature buildFeature(final String id) {
        final Feature f = new DefaultFeature(type, values, id);
        values = new Object[values.length];
        return f;
    }
}
