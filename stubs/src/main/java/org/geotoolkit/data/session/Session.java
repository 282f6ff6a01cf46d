/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.session;

import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.query.Query;

/**
 * Reading access to a feature store.
 */
public interface Session {

    FeatureCollection getFeatureCollection(Query query);
}
