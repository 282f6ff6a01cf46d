/*
 * Replacement for org.geotoolkit.data.wfs, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.wfs;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.sis.referencing.CRS;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.util.iso.Names;
import org.geotoolkit.data.FeatureReader;
import org.geotoolkit.data.FeatureStoreRuntimeException;
import org.geotoolkit.data.ListFeatureCollection;
import org.geotoolkit.data.session.Session;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.type.AttributeDescriptor;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.feature.xml.jaxp.JAXPStreamFeatureReader;
import org.geotoolkit.wfs.xml.WFSVersion;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * A WFS 1.1.0 client over HTTP: the layers of the capabilities, their types from
 * DescribeFeatureType, and their features from GetFeature (POST or KVP). Closing it keeps it
 * usable: it holds no connection between requests.
 */
public class WebFeatureClient implements AutoCloseable {

    private final URL url;
    private final WFSVersion version;
    private final boolean usePost;
    /** Layer names, by local name, as the server writes them (with their prefix). */
    private Map<String, String> layers;
    private final Map<String, String> defaultSRS = new LinkedHashMap<>();
    private final Map<String, FeatureType> types = new LinkedHashMap<>();

    /**
     * The security argument is ignored in this stub, whereas geotoolkit's client applies the given
     * ClientSecurity to the connections it opens for its requests.
     */
    public WebFeatureClient(final URL url, final Object security, final WFSVersion version, final boolean usePost) {
        this.url = url;
        this.version = version;
        this.usePost = usePost;
    }

    public boolean getUsePost() {
        return usePost;
    }

    URL getBaseURL() {
        return url;
    }

    WFSVersion getVersion() {
        return version;
    }

    /**
     * @return The name the server gives to a layer, with its prefix.
     */
    String getServerName(final String localName) throws WebFeatureException {
        final String name = layers().get(localName);
        return name == null ? localName : name;
    }

    /**
     * @return The default CRS that the capabilities give to a layer, null when none.
     */
    String getDefaultSRS(final String localName) throws WebFeatureException {
        return defaultSRS.get(getServerName(localName));
    }

    URL kvp(final String request, final String... params) throws IOException {
        final StringBuilder sb = new StringBuilder(url.toString());
        sb.append(url.getQuery() == null ? '?' : '&').append("SERVICE=WFS&VERSION=").append(version.getCode()).append("&REQUEST=").append(request);
        for (int i = 0; i < params.length; i += 2) {
            sb.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8.name()));
        }
        return new URL(sb.toString());
    }

    private synchronized Map<String, String> layers() throws WebFeatureException {
        if (layers == null) {
            final Map<String, String> found = new LinkedHashMap<>();
            try (InputStream in = kvp("GetCapabilities").openStream()) {
                final XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
                String current = null;
                while (xml.hasNext()) {
                    if (xml.next() != XMLStreamConstants.START_ELEMENT) {
                        continue;
                    }
                    if (xml.getLocalName().equals("ExceptionReport")) {
                        throw new WebFeatureException("Le serveur WFS a refusé la requête GetCapabilities.");
                    } else if (xml.getLocalName().equals("Name") && "FeatureType".equals(current)) {
                        final String name = xml.getElementText().trim();
                        found.put(name.substring(name.indexOf(':') + 1), name);
                        current = name;
                    } else if (xml.getLocalName().equals("FeatureType")) {
                        current = "FeatureType";
                    } else if (xml.getLocalName().equals("DefaultSRS") && current != null) {
                        defaultSRS.put(current, xml.getElementText().trim());
                    }
                }
            } catch (IOException | XMLStreamException e) {
                throw new WebFeatureException("Impossible de lire les capacités du serveur WFS " + url, e);
            }
            layers = found;
        }
        return layers;
    }

    public Set<GenericName> getNames() throws WebFeatureException {
        final Set<GenericName> names = new java.util.LinkedHashSet<>();
        for (String local : layers().keySet()) {
            names.add(Names.createLocalName(null, ":", local));
        }
        return Collections.unmodifiableSet(names);
    }

    /**
     * @return The layer's type from its schema. Every element is reported once and required;
     * gml:*PropertyType elements are geometries, in the layer's default CRS.
     */
    public synchronized FeatureType getFeatureType(final GenericName name) throws DataStoreException {
        final String local = name.tip().toString();
        FeatureType type = types.get(local);
        if (type == null) {
            final String serverName = getServerName(local);
            CoordinateReferenceSystem crs = null;
            if (defaultSRS.get(serverName) != null) {
                try {
                    crs = CRS.forCode(defaultSRS.get(serverName));
                } catch (Exception e) {
                    // The geometries stay without CRS.
                }
            }
            final FeatureTypeBuilder ftb = new FeatureTypeBuilder();
            ftb.setName(name);
            try (InputStream in = kvp("DescribeFeatureType", "TYPENAME", serverName).openStream()) {
                final XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in);
                boolean inType = false;
                while (xml.hasNext()) {
                    final int event = xml.next();
                    if (event == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals("complexType")) {
                        inType = true;
                    } else if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals("complexType")) {
                        inType = false;
                    } else if (inType && event == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals("element")) {
                        final String xsdType = xml.getAttributeValue(null, "type");
                        final Class<?> binding = binding(xsdType == null ? "string" : xsdType.substring(xsdType.indexOf(':') + 1));
                        // Minimum and maximum occurrences are fixed at one here whatever the
                        // schema declares, whereas geotoolkit's schema reading carries the
                        // declared minOccurs and maxOccurs into the feature type.
                        ftb.add(new AttributeDescriptor(Names.createLocalName(null, ":", xml.getAttributeValue(null, "name")), binding, 1, 1,
                                Geometry.class.isAssignableFrom(binding) ? crs : null));
                    }
                }
            } catch (IOException | XMLStreamException e) {
                throw new WebFeatureException("Impossible de décrire la couche " + local, e);
            }
            type = ftb.buildFeatureType();
            types.put(local, type);
        }
        return type;
    }

    private static Class<?> binding(final String type) {
        switch (type) {
            case "int": case "integer": case "short": case "byte":
                return Integer.class;
            case "long":
                return Long.class;
            case "double": case "decimal": case "float":
                return Double.class;
            case "boolean":
                return Boolean.class;
            case "PointPropertyType":
                return Point.class;
            case "MultiPointPropertyType":
                return MultiPoint.class;
            case "LineStringPropertyType": case "CurvePropertyType":
                return LineString.class;
            case "MultiLineStringPropertyType": case "MultiCurvePropertyType":
                return MultiLineString.class;
            case "PolygonPropertyType": case "SurfacePropertyType": case "MultiPolygonPropertyType": case "MultiSurfacePropertyType":
                return MultiPolygon.class;
            case "GeometryPropertyType":
                return Geometry.class;
            default:
                return String.class;
        }
    }

    public GetFeatureRequest createGetFeature() {
        return new GetFeatureRequest(this);
    }

    /**
     * Reading access: each query reads its features with a GetFeature request.
     */
    public Session createSession(final boolean asynchronous) {
        // The asynchronous flag is ignored in this stub, whereas in geotoolkit an asynchronous
        // session holds its added, changed and removed features until commit is called.
        return query -> {
            try {
                final FeatureType type = getFeatureType(query.getTypeName());
                final GetFeatureRequest request = createGetFeature();
                request.setTypeName(new QName(query.getTypeName().tip().toString()));
                request.setFilter(query.getFilter());
                request.setMaxFeatures(query.getMaxFeatures());
                final List<Feature> features = new ArrayList<>();
                try (InputStream in = usePost ? request.getResponseStream() : request.getURL().openStream();
                     FeatureReader reader = new JAXPStreamFeatureReader(type).readAsStream(in)) {
                    reader.forEachRemaining(features::add);
                }
                final org.geotoolkit.data.query.QueryBuilder qb = new org.geotoolkit.data.query.QueryBuilder(query.getTypeName());
                qb.setProperties(query.getPropertyNames());
                qb.setCRS(query.getCRS());
                return ListFeatureCollection.apply(type, features, qb.buildQuery());
            } catch (DataStoreException | IOException | XMLStreamException e) {
                throw new FeatureStoreRuntimeException(e);
            }
        };
    }

    @Override
    public void close() {
    }
}
