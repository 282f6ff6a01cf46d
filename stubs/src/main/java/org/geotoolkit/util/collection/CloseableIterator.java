/*
 * Replacement for org.geotoolkit.util.collection, which no registry serves: only what the program calls.
 */
package org.geotoolkit.util.collection;

import java.util.Iterator;

/**
 * An iterator holding resources until closed.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

    @Override
    void close();
}
