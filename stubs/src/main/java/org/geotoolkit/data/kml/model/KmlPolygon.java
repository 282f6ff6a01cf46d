/*
 * Replacement for org.geotoolkit.data.kml.model, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.kml.model;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

/**
 * A KML polygon: a JTS polygon in longitude and latitude.
 */
public class KmlPolygon extends Polygon implements AbstractGeometry {

    public KmlPolygon(final LinearRing shell, final LinearRing[] holes, final GeometryFactory factory) {
        super(shell, holes, factory);
    }
}
