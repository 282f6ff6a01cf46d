/*
 * Replacement for org.geotoolkit.filter, which no registry serves: only what the program calls.
 */
package org.geotoolkit.filter;

import org.opengis.filter.expression.Expression;

/**
 * A constant value.
 */
public class DefaultLiteral implements Expression {

    private final Object value;

    public DefaultLiteral(final Object value) {
        this.value = value;
    }

    /**
     * A plain method: GeoAPI's Literal is not implemented.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public Object evaluate(final Object object) {
        return value;
    }
}
