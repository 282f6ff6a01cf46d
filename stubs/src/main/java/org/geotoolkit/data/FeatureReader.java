/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data;

import org.geotoolkit.feature.type.FeatureType;

/**
 * Reads features of one type.
 */
public interface FeatureReader extends FeatureIterator {

    FeatureType getFeatureType();

    @Override
    void close();
}
