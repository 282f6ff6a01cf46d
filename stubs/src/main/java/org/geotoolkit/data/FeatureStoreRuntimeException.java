/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data;

/**
 * Failure while reading or writing features.
 */
public class FeatureStoreRuntimeException extends RuntimeException {

    public FeatureStoreRuntimeException(final String message) {
        super(message);
    }

    public FeatureStoreRuntimeException(final Throwable cause) {
        super(cause);
    }
}
