/*
 * Geometry helpers working in the site CRS: a content key for a geometry, computed from its WKB
 * encoding, and the fixed-width zone around a site.
 */
package fr.valdetia.rhomeo.core.util;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBWriter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Geometry helpers.
 */
public class GeometryUtils {

    /**
     * Width of the zone taken around a site, in metres (site CRS).
     */
    public static final double BUFFER_DISTANCE = 1000;

    /**
     * @return The SHA-1 of the geometry's WKB, in hexadecimal: the same geometry always gives the
     * same key.
     */
    public static String getSha1(final Geometry geometry) {
        try {
            // Equal geometries with the same coordinate order give equal WKB bytes and so the same
            // key, while the same shape with a ring starting at another vertex gives another key.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(new WKBWriter().write(geometry));
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value in two digits, so 10 gives "0a" and -1
                // gives "ff", and the 20-byte digest always yields 40 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The zone of {@link #BUFFER_DISTANCE} metres around the geometry, the geometry included.
     */
    public static Geometry computeBuffer(final Geometry geometry) {
        // The distance is in the units of the geometry's coordinates, so it is metres only for
        // geometries in the site CRS.
        return geometry.buffer(BUFFER_DISTANCE);
    }
}
