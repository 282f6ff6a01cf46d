/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data;

import java.util.Collection;
import org.geotoolkit.data.query.Query;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.type.FeatureType;

/**
 * Features of one type.
 */
public interface FeatureCollection extends Collection<Feature> {

    @Override
    FeatureIterator iterator();

    FeatureType getFeatureType();

    /**
     * @return The features accepted by the query's filter, with its properties and in its CRS.
     */
    FeatureCollection subCollection(Query query);
}
