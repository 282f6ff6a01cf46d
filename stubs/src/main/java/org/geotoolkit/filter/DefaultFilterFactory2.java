/*
 * Replacement for org.geotoolkit.filter, which no registry serves: only what the program calls.
 */
package org.geotoolkit.filter;

import java.util.Objects;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;

/**
 * Filters evaluated in memory on features.
 */
public class DefaultFilterFactory2 implements FilterFactory2 {

    @Override
    public Expression property(final String name) {
        return new DefaultPropertyName(name);
    }

    @Override
    public Expression literal(final Object value) {
        return new DefaultLiteral(value);
    }

    @Override
    public Filter equals(final Expression first, final Expression second) {
        // A bare Filter comparing with Objects.equals, unlike GeoAPI, whose equals gives a
        // PropertyIsEqualTo.
        return object -> Objects.equals(first.evaluate(object), second.evaluate(object));
    }

    @Override
    public Filter intersects(final Expression first, final Expression second) {
        return new DefaultIntersects(first, second);
    }
}
