/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.geotoolkit.feature.type.FeatureType;
import org.opengis.filter.identity.FeatureId;
import org.opengis.util.GenericName;

/**
 * A feature holding its values in an array, in the order of its type's descriptors.
 */
public class DefaultFeature implements Feature {

    private final FeatureType type;
    private final Object[] values;
    private final FeatureId id;

    public DefaultFeature(final FeatureType type, final Object[] values, final String id) {
        this.type = type;
        this.values = values;
        this.id = new FeatureId() {
            @Override
            public String getID() {
                return id;
            }

            @Override
            public boolean matches(Object object) {
                return object instanceof Feature && id != null && id.equals(((Feature) object).getIdentifier().getID());
            }
        };
    }

    @Override
    public FeatureType getType() {
        return type;
    }

    @Override
    public FeatureId getIdentifier() {
        return id;
    }

    private Property property(final int i) {
        return new Property() {
            @Override
            public GenericName getName() {
                return type.getDescriptors().get(i).getName();
            }

            @Override
            public Object getValue() {
                return values[i];
            }

            @Override
            public void setValue(Object value) {
                values[i] = value;
            }
        };
    }

    @Override
    public Property getProperty(final String name) {
        final int i = type.indexOf(name);
        return i < 0 ? null : property(i);
    }

    @Override
    public Collection<Property> getProperties() {
        final List<Property> result = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            result.add(property(i));
        }
        return result;
    }
}
