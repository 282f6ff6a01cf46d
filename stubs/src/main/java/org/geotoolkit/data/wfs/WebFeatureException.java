/*
 * Replacement for org.geotoolkit.data.wfs, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.wfs;

import org.apache.sis.storage.DataStoreException;

/**
 * Failure of a WFS request, or an exception report of the server.
 */
public class WebFeatureException extends DataStoreException {

    public WebFeatureException(final String message) {
        super(message);
    }

    public WebFeatureException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
