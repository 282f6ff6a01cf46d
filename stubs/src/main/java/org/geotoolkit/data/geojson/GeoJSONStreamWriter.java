/*
 * Replacement for org.geotoolkit.data.geojson, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.geojson;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import org.apache.sis.referencing.IdentifiedObjects;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.Property;
import org.geotoolkit.feature.type.FeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Writes features as GeoJSON, with a "crs" member naming the CRS of the geometries.
 */
public final class GeoJSONStreamWriter {

    private GeoJSONStreamWriter() {
    }

    /**
     * Writes one feature. The stream is flushed, not closed.
     *
     * @param decimals Number of decimals kept in coordinates.
     * @param prettyPrint Whether to indent the output.
     */
    public static void writeSingleFeature(final OutputStream out, final Feature feature, final JsonEncoding encoding,
            final int decimals, final boolean prettyPrint) throws IOException {
        final JsonGenerator gen = new JsonFactory().createGenerator(out, encoding);
        gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        if (prettyPrint) {
            gen.useDefaultPrettyPrinter();
        }
        gen.writeStartObject();
        gen.writeStringField("type", "Feature");
        final FeatureType type = feature.getType();
        final CoordinateReferenceSystem crs = type.getCoordinateReferenceSystem();
        if (crs != null) {
            try {
                final String code = IdentifiedObjects.lookupURN(crs, null);
                if (code != null) {
                    gen.writeObjectFieldStart("crs");
                    gen.writeStringField("type", "name");
                    gen.writeObjectFieldStart("properties");
                    gen.writeStringField("name", code);
                    gen.writeEndObject();
                    gen.writeEndObject();
                }
            } catch (FactoryException e) {
                // The CRS stays unnamed.
            }
        }
        if (feature.getIdentifier() != null && feature.getIdentifier().getID() != null) {
            gen.writeStringField("id", feature.getIdentifier().getID());
        }
        final Property geomProp = feature.getDefaultGeometryProperty();
        gen.writeFieldName("geometry");
        writeGeometry(gen, geomProp == null ? null : (Geometry) geomProp.getValue(), decimals);
        gen.writeObjectFieldStart("properties");
        for (Property p : feature.getProperties()) {
            final Object v = p.getValue();
            if (v instanceof Geometry) {
                continue;
            }
            final String name = p.getName().tip().toString();
            if (v == null) {
                gen.writeNullField(name);
            } else if (v instanceof Number) {
                gen.writeNumberField(name, new BigDecimal(v.toString()));
            } else if (v instanceof Boolean) {
                gen.writeBooleanField(name, (Boolean) v);
            } else {
                gen.writeStringField(name, v.toString());
            }
        }
        gen.writeEndObject();
        gen.writeEndObject();
        gen.flush();
    }

    private static void writeGeometry(final JsonGenerator gen, final Geometry g, final int decimals) throws IOException {
        if (g == null) {
            gen.writeNull();
            return;
        }
        gen.writeStartObject();
        gen.writeStringField("type", g.getGeometryType());
        if (g instanceof GeometryCollection && g.getGeometryType().equals("GeometryCollection")) {
            gen.writeArrayFieldStart("geometries");
            for (int i = 0; i < g.getNumGeometries(); i++) {
                writeGeometry(gen, g.getGeometryN(i), decimals);
            }
        } else {
            gen.writeFieldName("coordinates");
            writeCoordinates(gen, g, decimals);
        }
        gen.writeEndObject();
    }

    private static void writeCoordinates(final JsonGenerator gen, final Geometry g, final int decimals) throws IOException {
        if (g instanceof Point) {
            writeCoordinate(gen, g.getCoordinate(), decimals);
        } else if (g instanceof LineString) {
            gen.writeStartArray();
            for (Coordinate c : g.getCoordinates()) {
                writeCoordinate(gen, c, decimals);
            }
            gen.writeEndArray();
        } else if (g instanceof Polygon) {
            final Polygon p = (Polygon) g;
            gen.writeStartArray();
            writeCoordinates(gen, p.getExteriorRing(), decimals);
            for (int i = 0; i < p.getNumInteriorRing(); i++) {
                writeCoordinates(gen, p.getInteriorRingN(i), decimals);
            }
            gen.writeEndArray();
        } else {
            gen.writeStartArray();
            for (int i = 0; i < g.getNumGeometries(); i++) {
                writeCoordinates(gen, g.getGeometryN(i), decimals);
            }
            gen.writeEndArray();
        }
    }

    private static void writeCoordinate(final JsonGenerator gen, final Coordinate c, final int decimals) throws IOException {
        gen.writeStartArray();
        gen.writeNumber(BigDecimal.valueOf(c.x).setScale(decimals, RoundingMode.HALF_UP));
        gen.writeNumber(BigDecimal.valueOf(c.y).setScale(decimals, RoundingMode.HALF_UP));
        gen.writeEndArray();
    }
}
