/*
 * Replacement for org.opengis.filter, which no registry serves: only what the program calls.
 */
package org.opengis.filter;

import java.util.Set;
import org.opengis.filter.identity.FeatureId;

/**
 * Accepts the features whose identifier is one of a set.
 */
public interface Id extends Filter {

    Set<FeatureId> getIdentifiers();
}
