/*
 * Replacement for org.geotoolkit.data.kml.model, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.kml.model;

/**
 * Failure while reading or writing KML.
 */
public class KmlException extends Exception {

    public KmlException(final String message) {
        super(message);
    }
}
