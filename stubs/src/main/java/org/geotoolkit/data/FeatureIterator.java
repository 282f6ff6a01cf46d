/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data;

import java.util.Iterator;
import org.geotoolkit.feature.Feature;

/**
 * An iterator over features, to be closed after use.
 */
public interface FeatureIterator extends Iterator<Feature>, AutoCloseable {

    @Override
    default void close() {
    }
}
