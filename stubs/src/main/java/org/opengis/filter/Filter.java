/*
 * Replacement for org.opengis.filter, which no registry serves: only what the program calls.
 */
package org.opengis.filter;

/**
 * A test on an object, most often a feature.
 */
public interface Filter {

    /**
     * Accepts everything.
     */
    Filter INCLUDE = object -> true;

    boolean evaluate(Object object);
}
