package fr.valdetia.rhomeo.core.data.county;

import com.vividsolutions.jts.geom.Geometry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.StringConverter;

import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.FeatureStoreUtilities;
import org.springframework.stereotype.Component;

/**
 * The French departments, read from departements.csv beside this class (code;nom). The file
 * holds no boundaries: no department is found from a geometry, and the map shows none.
 */
@Component
public class CountyRepository {

    private final Map<String, County> counties = new TreeMap<>();

    public CountyRepository() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                CountyRepository.class.getResourceAsStream("departements.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] parts = line.split(";");
                counties.put(parts[0], new County(parts[0], parts[1]));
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
     * @return The departments that the geometry intersects: none, for lack of boundaries.
     */
    public List<County> get(final Geometry geometry) {
        return Collections.emptyList();
    }

    /**
     * @return The department outlines: none.
     */
    public FeatureCollection getFeatures() {
        return FeatureStoreUtilities.collection();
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
                return text == null ? null : counties.get(text.split(" ")[0].trim());
            }
        };
    }
}
