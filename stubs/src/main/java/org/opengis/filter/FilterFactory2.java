/*
 * Replacement for org.opengis.filter, which no registry serves: only what the program calls.
 */
package org.opengis.filter;

import org.opengis.filter.expression.Expression;

/**
 * Builds expressions and filters.
 */
public interface FilterFactory2 {

    Expression property(String name);

    Expression literal(Object value);

    Filter equals(Expression first, Expression second);

    Filter intersects(Expression first, Expression second);
}
