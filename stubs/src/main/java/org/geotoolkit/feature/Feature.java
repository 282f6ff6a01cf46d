/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature;

import java.util.Collection;
import org.geotoolkit.feature.type.FeatureType;
import org.opengis.filter.identity.FeatureId;

/**
 * An identified set of properties described by a feature type.
 */
public interface Feature {

    FeatureType getType();

    FeatureId getIdentifier();

    /**
     * @return The named property, null when the type has none.
     */
    Property getProperty(String name);

    Collection<Property> getProperties();

    default Object getPropertyValue(final String name) {
        final Property p = getProperty(name);
        return p == null ? null : p.getValue();
    }

    default void setPropertyValue(final String name, final Object value) {
        getProperty(name).setValue(value);
    }

    default Property getDefaultGeometryProperty() {
        return getType().getGeometryDescriptor() == null ? null
                : getProperty(getType().getGeometryDescriptor().getName().tip().toString());
    }
}
