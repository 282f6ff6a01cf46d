/*
 * Replacement for org.geotoolkit.data.kml.xml, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.kml.xml;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import org.geotoolkit.data.kml.model.AbstractGeometry;
import org.geotoolkit.data.kml.model.Kml;
import org.geotoolkit.data.kml.model.KmlException;
import org.geotoolkit.data.kml.model.KmlPolygon;
import org.geotoolkit.data.kml.model.MultiGeometry;
import org.geotoolkit.feature.FeatureBuilder;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.type.FeatureType;

/**
 * Reads the first Placemark of a KML file, whatever its namespace: its name, its ExtendedData
 * values (as text) and its Polygon or MultiGeometry of polygons.
 */
public class KmlReader {

    private static final GeometryFactory GF = new GeometryFactory();

    private URI input;

    public void setInput(final URI input) {
        this.input = input;
    }

    /**
     * This stub ignores the flag and always matches elements by local name, whatever their
     * namespace, unlike Geotoolkit's reader, where the flag sets how KML namespaces are handled.
     */
    public void setUseNamespace(final boolean useNamespace) {
    }

    /**
     * Unlike Geotoolkit's reader, which returns the whole document tree, this stub stops at the
     * first Placemark found after a kml element and turns it into one flat feature.
     */
    public Kml read() throws Exception {
        try (InputStream in = input.toURL().openStream()) {
            final XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
            boolean kml = false;
            while (xml.hasNext()) {
                if (xml.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                kml |= xml.getLocalName().equals("kml");
                if (kml && xml.getLocalName().equals("Placemark")) {
                    return new Kml(readPlacemark(xml));
                }
            }
        }
        throw new KmlException("Aucun Placemark KML dans " + input);
    }

    private static org.geotoolkit.feature.Feature readPlacemark(final XMLStreamReader xml) throws Exception {
        String id = xml.getAttributeValue(null, "id");
        final Map<String, String> values = new LinkedHashMap<>();
        AbstractGeometry geometry = null;
        String dataName = null;
        while (xml.hasNext()) {
            final int event = xml.next();
            if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals("Placemark")) {
                break;
            } else if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            switch (xml.getLocalName()) {
                case "name":
                    values.put("name", xml.getElementText().trim());
                    break;
                case "Data":
                    dataName = xml.getAttributeValue(null, "name");
                    break;
                case "SimpleData":
                    values.put(xml.getAttributeValue(null, "name"), xml.getElementText().trim());
                    break;
                case "value":
                    if (dataName != null) {
                        values.put(dataName, xml.getElementText().trim());
                    }
                    break;
                case "Polygon":
                case "MultiGeometry":
                    geometry = readGeometry(xml);
                    break;
                default:
            }
        }
        final FeatureTypeBuilder ftb = new FeatureTypeBuilder();
        ftb.setName("Placemark");
        for (String name : values.keySet()) {
            ftb.add(name, String.class);
        }
        ftb.add("geometry", AbstractGeometry.class);
        final FeatureType type = ftb.buildFeatureType();
        final FeatureBuilder fb = new FeatureBuilder(type);
        values.forEach(fb::setPropertyValue);
        fb.setPropertyValue("geometry", geometry);
        return fb.buildFeature(id == null ? "placemark" : id);
    }

    /**
     * Reads the Polygon or MultiGeometry the reader is on, up to its end.
     */
    private static AbstractGeometry readGeometry(final XMLStreamReader xml) throws Exception {
        final String name = xml.getLocalName();
        final List<AbstractGeometry> members = new ArrayList<>();
        final List<LinearRing> rings = new ArrayList<>();
        while (xml.hasNext()) {
            final int event = xml.next();
            if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals(name)) {
                break;
            } else if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            if (xml.getLocalName().equals("Polygon") || xml.getLocalName().equals("MultiGeometry")) {
                members.add(readGeometry(xml));
            } else if (xml.getLocalName().equals("coordinates")) {
                final String[] tuples = xml.getElementText().trim().split("\\s+");
                final Coordinate[] coords = new Coordinate[tuples.length];
                for (int i = 0; i < tuples.length; i++) {
                    final String[] t = tuples[i].split(",");
                    coords[i] = new Coordinate(Double.parseDouble(t[0]), Double.parseDouble(t[1]));
                }
                rings.add(GF.createLinearRing(coords));
            }
        }
        if (name.equals("Polygon")) {
            return new KmlPolygon(rings.get(0), rings.subList(1, rings.size()).toArray(new LinearRing[0]), GF);
        }
        return new MultiGeometry(members);
    }
}
