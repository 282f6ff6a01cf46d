/*
 * Replacement for org.opengis.filter, which no registry serves: only what the program calls.
 */
package org.opengis.filter.identity;

/**
 * Identifier of a feature.
 */
public interface FeatureId {

    String getID();

    boolean matches(Object object);
}
