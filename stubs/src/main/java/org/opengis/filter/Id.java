/*
 * Replacement for org.opengis.filter, which no registry serves: only what the program calls.
 */
package org.opengis.filter;

/**
 * Accepts the features whose identifier is one of a set.
 */
public interface Id extends Filter {
}
