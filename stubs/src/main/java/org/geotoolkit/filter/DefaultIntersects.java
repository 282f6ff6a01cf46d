/*
 * Replacement for org.geotoolkit.filter, which no registry serves: only what the program calls.
 */
package org.geotoolkit.filter;

import com.vividsolutions.jts.geom.Geometry;
import org.opengis.filter.Filter;
import org.opengis.filter.expression.Expression;

/**
 * True when both expressions give geometries that intersect.
 */
public class DefaultIntersects implements Filter {

    /**
     * Implements Filter only, not GeoAPI's Intersects: no getExpression1 or getExpression2.
     */
    public final Expression first, second;

    public DefaultIntersects(final Expression first, final Expression second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean evaluate(final Object object) {
        final Object a = first.evaluate(object), b = second.evaluate(object);
        return a instanceof Geometry && b instanceof Geometry && ((Geometry) a).intersects((Geometry) b);
    }
}
