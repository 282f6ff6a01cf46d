/*
 * Replacement for org.opengis.filter, which no registry serves: only what the program calls.
 */
package org.opengis.filter.expression;

/**
 * A value computed from an object, most often a feature.
 */
public interface Expression {

    Object evaluate(Object object);
}
