/*
 * Replacement for org.geotoolkit.feature.xml.jaxp, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature.xml.jaxp;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.geotoolkit.data.FeatureReader;
import org.geotoolkit.data.FeatureStoreRuntimeException;
import org.geotoolkit.feature.DefaultFeature;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.feature.type.PropertyDescriptor;
import org.geotoolkit.feature.xml.XmlFeatureReader;

/**
 * Streams the features of a GML 3.1.1 (or GML 2) document: each element named as the feature
 * type is a feature, and its child elements named as the type's properties give the values.
 * Geometries: Point, LineString, Polygon, MultiSurface, MultiPolygon, MultiCurve and
 * MultiLineString, with posList, pos or coordinates. Polygonal geometries are read as
 * MultiPolygon.
 */
public class JAXPStreamFeatureReader implements XmlFeatureReader {

    private static final GeometryFactory GF = new GeometryFactory();

    private final FeatureType type;
    private final Map<String, Object> properties = new HashMap<>();

    public JAXPStreamFeatureReader(final FeatureType type) {
        this.type = type;
    }

    @Override
    public Map<String, Object> getProperties() {
        // Options put in this map are never read by this stub, whereas geotoolkit's reader takes
        // settings such as skipping unexpected property tags or reading an embedded feature type
        // from it.
        return properties;
    }

    @Override
    public FeatureReader readAsStream(final InputStream stream) throws XMLStreamException {
        final XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(stream);
        final String typeName = type.getName().tip().toString();
        return new FeatureReader() {
            Feature next;
            int count;

            @Override
            public FeatureType getFeatureType() {
                return type;
            }

            @Override
            public boolean hasNext() {
                if (next == null) {
                    try {
                        while (xml.hasNext()) {
                            if (xml.next() == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals(typeName)) {
                                next = readFeature(xml, typeName, String.valueOf(++count));
                                break;
                            }
                        }
                    } catch (XMLStreamException e) {
                        throw new FeatureStoreRuntimeException(e);
                    }
                }
                return next != null;
            }

            @Override
            public Feature next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                final Feature f = next;
                next = null;
                return f;
            }

            @Override
            public void close() {
                try {
                    xml.close();
                } catch (XMLStreamException e) {
                    throw new FeatureStoreRuntimeException(e);
                }
            }
        };
    }

    private Feature readFeature(final XMLStreamReader xml, final String typeName, final String defaultId) throws XMLStreamException {
        String id = null;
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            if (xml.getAttributeLocalName(i).equalsIgnoreCase("id") || xml.getAttributeLocalName(i).equals("fid")) {
                id = xml.getAttributeValue(i);
            }
        }
        final Object[] values = new Object[type.getDescriptors().size()];
        while (xml.hasNext()) {
            final int event = xml.next();
            if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals(typeName)) {
                break;
            } else if (event == XMLStreamConstants.START_ELEMENT) {
                final int index = type.indexOf(xml.getLocalName());
                if (index < 0) {
                    skip(xml);
                    continue;
                }
                final PropertyDescriptor d = type.getDescriptors().get(index);
                if (Geometry.class.isAssignableFrom(d.getType().getBinding())) {
                    values[index] = readGeometryProperty(xml);
                } else {
                    values[index] = convert(xml.getElementText().trim(), d.getType().getBinding());
                }
            }
        }
        return new DefaultFeature(type, values, id == null ? defaultId : id);
    }

    private static Object convert(final String text, final Class<?> binding) {
        if (text.isEmpty() && binding != String.class) {
            return null;
        } else if (binding == Integer.class) {
            return Integer.valueOf(text);
        } else if (binding == Long.class) {
            return Long.valueOf(text);
        } else if (binding == Double.class) {
            return Double.valueOf(text);
        } else if (binding == Boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    private static void skip(final XMLStreamReader xml) throws XMLStreamException {
        int depth = 1;
        while (depth > 0) {
            final int event = xml.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }

    /**
     * Reads the geometry inside a property element, and leaves the reader on its end.
     */
    private static Geometry readGeometryProperty(final XMLStreamReader xml) throws XMLStreamException {
        Geometry g = null;
        while (xml.hasNext()) {
            final int event = xml.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                g = readGeometry(xml);
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        if (g instanceof Polygon) {
            g = GF.createMultiPolygon(new Polygon[]{(Polygon) g});
        }
        return g;
    }

    /**
     * Reads the geometry element the reader is on, up to its end.
     */
    private static Geometry readGeometry(final XMLStreamReader xml) throws XMLStreamException {
        final String name = xml.getLocalName();
        final List<Geometry> parts = new ArrayList<>();
        final List<LinearRing> rings = new ArrayList<>();
        Coordinate[] coords = null;
        while (xml.hasNext()) {
            final int event = xml.next();
            if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals(name)) {
                break;
            } else if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            final String child = xml.getLocalName();
            switch (child) {
                case "Point": case "LineString": case "Polygon":
                    parts.add(readGeometry(xml));
                    break;
                case "posList": case "pos": case "coordinates":
                    coords = parseCoordinates(child, xml.getElementText());
                    break;
                case "LinearRing":
                    final Geometry ring = readGeometry(xml);
                    rings.add(GF.createLinearRing(ring.getCoordinates()));
                    break;
                default:
                    // Containers (exterior, interior, surfaceMember...) are walked through.
            }
        }
        switch (name) {
            case "Point":
                return GF.createPoint(coords[0]);
            case "LineString":
            case "LinearRing":
                return GF.createLineString(coords);
            case "Polygon":
                return GF.createPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]));
            case "MultiCurve":
            case "MultiLineString":
                return GF.createMultiLineString(parts.toArray(new LineString[0]));
            case "MultiPoint":
                return GF.createMultiPoint(parts.toArray(new Point[0]));
            default:
                final List<Polygon> polygons = new ArrayList<>();
                for (Geometry p : parts) {
                    for (int i = 0; i < p.getNumGeometries(); i++) {
                        polygons.add((Polygon) p.getGeometryN(i));
                    }
                }
                return GF.createMultiPolygon(polygons.toArray(new Polygon[0]));
        }
    }

    private static Coordinate[] parseCoordinates(final String element, final String text) {
        // Coordinates are always read as two-dimensional pairs here, so an srsDimension attribute
        // is not honoured as geotoolkit's GML reading does; with 3 tokens, for example, the third
        // is dropped and one coordinate results.
        final String[] tokens = text.trim().split(element.equals("coordinates") ? "[\\s,]+" : "\\s+");
        final Coordinate[] coords = new Coordinate[tokens.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new Coordinate(Double.parseDouble(tokens[2 * i]), Double.parseDouble(tokens[2 * i + 1]));
        }
        return coords;
    }
}
