/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature.type;

/**
 * The value class of a property.
 */
public class PropertyType {

    private final Class<?> binding;

    public PropertyType(final Class<?> binding) {
        this.binding = binding;
    }

    public Class<?> getBinding() {
        return binding;
    }
}
