/*
 * Replacement for org.geotoolkit.data.wfs, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.wfs;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.namespace.QName;
import org.geotoolkit.filter.DefaultIntersects;
import org.geotoolkit.filter.DefaultLiteral;
import org.geotoolkit.filter.DefaultPropertyName;
import org.opengis.filter.Filter;

/**
 * A WFS 1.1.0 GetFeature request, sent as XML by POST or as key-value pairs by GET. Filters:
 * INCLUDE (none) and Intersects of a property with a polygonal literal, in Filter Encoding 1.1
 * with GML 3.1.1 geometries in the layer's default CRS.
 */
public class GetFeatureRequest {

    private final WebFeatureClient client;
    private QName typeName;
    private Filter filter = Filter.INCLUDE;
    private Integer maxFeatures;
    private String[] propertyNames;

    GetFeatureRequest(final WebFeatureClient client) {
        this.client = client;
    }

    public void setTypeName(final QName typeName) {
        this.typeName = typeName;
    }

    public void setFilter(final Filter filter) {
        this.filter = filter;
    }

    public void setMaxFeatures(final Integer maxFeatures) {
        this.maxFeatures = maxFeatures;
    }

    public void setPropertyNames(final String[] propertyNames) {
        this.propertyNames = propertyNames;
    }

    private String filterXML() throws WebFeatureException {
        if (filter == null || filter == Filter.INCLUDE) {
            return null;
        } else if (filter instanceof DefaultIntersects && ((DefaultIntersects) filter).first instanceof DefaultPropertyName
                && ((DefaultIntersects) filter).second instanceof DefaultLiteral) {
            final DefaultIntersects f = (DefaultIntersects) filter;
            return "<ogc:Filter xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\"><ogc:Intersects><ogc:PropertyName>"
                    + ((DefaultPropertyName) f.first).getPropertyName() + "</ogc:PropertyName>"
                    + gml((Geometry) ((DefaultLiteral) f.second).getValue(), client.getDefaultSRS(typeName.getLocalPart())) + "</ogc:Intersects></ogc:Filter>";
        }
        // Only INCLUDE and an Intersects of a property name with a literal geometry are encoded in
        // this stub, and any other filter gives WebFeatureException. Geotoolkit's client writes
        // the filter through its general Filter Encoding marshalling.
        throw new WebFeatureException("Filtre non pris en charge par le client WFS : " + filter);
    }

    private static String gml(final Geometry g, final String srsName) {
        final StringBuilder sb = new StringBuilder(srsName == null ? "<gml:MultiSurface>" : "<gml:MultiSurface srsName=\"" + srsName + "\">");
        for (int i = 0; i < g.getNumGeometries(); i++) {
            final Polygon p = (Polygon) g.getGeometryN(i);
            sb.append("<gml:surfaceMember><gml:Polygon><gml:exterior>").append(ring(p.getExteriorRing().getCoordinates())).append("</gml:exterior>");
            for (int j = 0; j < p.getNumInteriorRing(); j++) {
                sb.append("<gml:interior>").append(ring(p.getInteriorRingN(j).getCoordinates())).append("</gml:interior>");
            }
            sb.append("</gml:Polygon></gml:surfaceMember>");
        }
        return sb.append("</gml:MultiSurface>").toString();
    }

    private static String ring(final Coordinate[] coords) {
        final StringBuilder sb = new StringBuilder("<gml:LinearRing><gml:posList>");
        for (Coordinate c : coords) {
            sb.append(c.x).append(' ').append(c.y).append(' ');
        }
        return sb.append("</gml:posList></gml:LinearRing>").toString();
    }

    /**
     * @return The request as key-value pairs.
     */
    public URL getURL() throws IOException, WebFeatureException {
        final String filterXML = filterXML();
        final String props = propertyNames == null ? null : String.join(",", propertyNames);
        return client.kvp("GetFeature", params(filterXML, props));
    }

    private String[] params(final String filterXML, final String props) throws WebFeatureException {
        final java.util.List<String> p = new java.util.ArrayList<>();
        p.add("TYPENAME");
        p.add(client.getServerName(typeName.getLocalPart()));
        if (filterXML != null) {
            p.add("FILTER");
            p.add(filterXML);
        }
        if (maxFeatures != null) {
            p.add("MAXFEATURES");
            p.add(String.valueOf(maxFeatures));
        }
        if (props != null) {
            p.add("PROPERTYNAME");
            p.add(props);
        }
        return p.toArray(new String[0]);
    }

    /**
     * Sends the request as XML by POST.
     *
     * @return The response body.
     */
    public InputStream getResponseStream() throws IOException, WebFeatureException {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<wfs:GetFeature service=\"WFS\" version=\"").append(client.getVersion().getCode()).append("\"")
                .append(maxFeatures == null ? "" : " maxFeatures=\"" + maxFeatures + "\"")
                .append(" xmlns:wfs=\"http://www.opengis.net/wfs\"><wfs:Query typeName=\"")
                .append(client.getServerName(typeName.getLocalPart())).append("\">");
        if (propertyNames != null) {
            for (String p : propertyNames) {
                xml.append("<wfs:PropertyName>").append(p).append("</wfs:PropertyName>");
            }
        }
        final String filterXML = filterXML();
        if (filterXML != null) {
            xml.append(filterXML);
        }
        xml.append("</wfs:Query></wfs:GetFeature>");
        final HttpURLConnection cnx = (HttpURLConnection) client.getBaseURL().openConnection();
        cnx.setDoOutput(true);
        cnx.setRequestMethod("POST");
        cnx.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = cnx.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        return cnx.getInputStream();
    }
}
