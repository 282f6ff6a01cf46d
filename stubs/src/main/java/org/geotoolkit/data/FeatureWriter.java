/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data;

/**
 * Walks the features of a store: the feature given by next() is saved by write() or dropped by
 * remove(). Changes are kept when the writer is closed.
 */
public interface FeatureWriter extends FeatureIterator {

    void write();

    @Override
    void remove();

    @Override
    void close();
}
