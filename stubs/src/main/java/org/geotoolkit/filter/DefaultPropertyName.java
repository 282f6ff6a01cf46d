/*
 * Replacement for org.geotoolkit.filter, which no registry serves: only what the program calls.
 */
package org.geotoolkit.filter;

import org.geotoolkit.feature.Feature;
import org.opengis.filter.expression.Expression;

/**
 * Reads the named property of a feature.
 */
public class DefaultPropertyName implements Expression {

    private final String name;

    public DefaultPropertyName(final String name) {
        this.name = name;
    }

    /**
     * A plain method: GeoAPI's PropertyName is not implemented, only Expression.
     */
    public String getPropertyName() {
        return name;
    }

    @Override
    public Object evaluate(final Object object) {
        return object instanceof Feature ? ((Feature) object).getPropertyValue(name) : null;
    }
}
