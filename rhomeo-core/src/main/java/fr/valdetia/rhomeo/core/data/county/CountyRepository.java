/*
 * Spring component that loads every department once at construction and keeps two maps: code to
 * department, and department to contour text. Geometries are parsed and reprojected lazily on the
 * first call to get or getFeatures, then cached. get tells which departments a geometry touches,
 * getFeatures exposes the outlines as features, and the string converter shows and parses
 * departments.
 */
package fr.valdetia.rhomeo.core.data.county;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import fr.valdetia.rhomeo.core.RhomeoCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.StringConverter;

import org.apache.sis.referencing.CommonCRS;
import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.FeatureStoreUtilities;
import org.geotoolkit.feature.DefaultFeature;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.geometry.jts.JTS;
import org.springframework.stereotype.Component;

/**
 * The French departments, read from departements.csv beside this class (code;nom;contour). The
 * contour is a WKT polygon in WGS84 longitude and latitude, rounded to 4 decimals, taken from
 * Natural Earth's admin-1 layer; it is brought to the sites' CRS when first needed.
 */
@Component
public class CountyRepository {

    /**
     * TreeMap keyed by code, so getAll lists departments in code order and a repeated code
     * replaces the earlier entry.
     */
    private final Map<String, County> counties = new TreeMap<>();
    /**
     * Keyed by County, whose compareTo uses the code, so entries stay in code order and a repeated
     * code keeps the last contour.
     */
    private final Map<County, String> contours = new TreeMap<>();
    /**
     * Null until outlines() first succeeds, then one geometry per department in the sites' CRS.
     */
    private Map<County, Geometry> outlines;

    public CountyRepository() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                CountyRepository.class.getResourceAsStream("departements.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps everything after the second semicolon in the contour text;
                // a line with fewer than two semicolons throws ArrayIndexOutOfBoundsException.
                final String[] parts = line.split(";", 3);
                final County county = new County(parts[0], parts[1]);
                counties.put(parts[0], county);
                contours.put(county, parts[2]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return The departments by code.
     */
    public Map<String, County> getAll() {
        return Collections.unmodifiableMap(counties);
    }

    /**
     * @return The departments that the geometry, in the sites' CRS, intersects.
     */
    public List<County> get(final Geometry geometry) {
        final List<County> result = new ArrayList<>();
        // The geometry must already be in the sites' CRS; results come out in code order because
        // the outlines map is sorted by department code.
        for (Map.Entry<County, Geometry> e : outlines().entrySet()) {
            if (e.getValue().intersects(geometry)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /**
     * @return The department outlines in the sites' CRS, with their code and name.
     */
    public FeatureCollection getFeatures() throws Exception {
        final FeatureTypeBuilder ftb = new FeatureTypeBuilder();
        ftb.setName("departements");
        ftb.add("the_geom", Geometry.class, RhomeoCore.getSiteCRS());
        ftb.add("CODE", String.class);
        ftb.add("NOM", String.class);
        final FeatureType type = ftb.buildFeatureType();
        final List<Feature> features = new ArrayList<>();
        for (Map.Entry<County, Geometry> e : outlines().entrySet()) {
            // Values follow the builder's attribute order (geometry, CODE, NOM), and the
            // department code also serves as the feature id.
            features.add(new DefaultFeature(type, new Object[]{e.getValue(), e.getKey().getCode(), e.getKey().getName()}, e.getKey().getCode()));
        }
        return FeatureStoreUtilities.collection(features.toArray(new Feature[0]));
    }

    /**
     * Reads the contours and reprojects them once. A contour that rounding made invalid is
     * mended by a zero buffer, so that intersections can be computed.
     */
    private synchronized Map<County, Geometry> outlines() {
        // The method is synchronized, so concurrent first callers build the map only once.
        if (outlines == null) {
            final Map<County, Geometry> read = new TreeMap<>();
            final WKTReader wkt = new WKTReader();
            try {
                for (Map.Entry<County, String> e : contours.entrySet()) {
                    Geometry g = wkt.read(e.getValue());
                    // The parsed WKT carries no CRS, so it is tagged as longitude-first WGS84
                    // before conversion.
                    JTS.setCRS(g, CommonCRS.WGS84.normalizedGeographic());
                    g = JTS.convertToCRS(g, RhomeoCore.getSiteCRS());
                    read.put(e.getKey(), g.isValid() ? g : g.buffer(0));
                }
            } catch (Exception e) {
                // Any parse or transform error aborts the whole load; outlines stays null, so the
                // next call tries again.
                throw new IllegalStateException("Cannot read the department contours", e);
            }
            outlines = read;
        }
        return outlines;
    }

    /**
     * @return Shows "code - name", and reads a department back from its code.
     */
    public StringConverter<County> getStringConverter() {
        return new StringConverter<County>() {
            @Override
            public String toString(County county) {
                return county == null ? null : county.toString();
            }

            @Override
            public County fromString(String text) {
                // Keeps only the text before the first space, so both 38 - Isère and plain 38 find
                // department 38; an unknown code gives null.
                return text == null ? null : counties.get(text.split(" ")[0].trim());
            }
        };
    }
}
