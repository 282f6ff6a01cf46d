package fr.valdetia.rhomeo.core.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.core.data.site.SiteRepositoryImpl;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.sis.storage.DataStoreException;
import org.geotoolkit.data.geojson.GeoJSONStreamWriter;

/**
 * Writes sites and result metadata to files.
 */
public class ExportUtils {

    /**
     * Name of the GeoJSON file of a site.
     */
    public static final String SITE_JSON = "site.geojson";

    /**
     * Writes the site as GeoJSON in the given folder.
     *
     * @return The written file.
     */
    public static Path writeGeoJson(final Site site, final Path dir) throws IOException, DataStoreException {
        final Path target = dir.resolve(SITE_JSON);
        try (OutputStream out = Files.newOutputStream(target)) {
            GeoJSONStreamWriter.writeSingleFeature(out, SiteRepositoryImpl.toFeature(site), JsonEncoding.UTF8, 2, true);
        }
        return target;
    }

    /**
     * Writes the data context as metadata.json in the given folder.
     */
    public static Path writeMetadata(final SerializableDataContext context, final Path dir) throws IOException {
        final Path target = dir.resolve("metadata.json");
        try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            new ObjectMapper().writeValue(writer, context);
        }
        return target;
    }

    /**
     * Writes a readable summary of a processing: site, protocol, reference versions, indicators,
     * user data and the blocking errors of the dataset.
     */
    public static void writeMetadataText(final Path target, final Site site, final Protocol protocol,
            final Map<ReferenceDescription, Version> references, final Set<Indicator> indicators,
            final Map<String, Object> userData, final Set<ConstraintViolation<Dataset>> errors) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            writer.write("Site : " + site.getName());
            writer.newLine();
            writer.write("Protocole : " + protocol.getName());
            writer.newLine();
            writer.write("Référentiels :");
            writer.newLine();
            if (references != null) {
                for (Map.Entry<ReferenceDescription, Version> e : references.entrySet()) {
                    writer.write("  " + e.getKey().getName() + " : " + e.getValue());
                    writer.newLine();
                }
            }
            writer.write("Indicateurs :");
            writer.newLine();
            if (indicators != null) {
                for (Indicator i : indicators) {
                    writer.write("  " + i.getName());
                    writer.newLine();
                }
            }
            if (userData != null && !userData.isEmpty()) {
                writer.write("Paramètres :");
                writer.newLine();
                for (Map.Entry<String, Object> e : userData.entrySet()) {
                    writer.write("  " + e.getKey() + " : " + e.getValue());
                    writer.newLine();
                }
            }
            writer.write("Erreurs du jeu de données : " + (errors == null ? 0 : errors.size()));
            writer.newLine();
            if (errors != null) {
                for (ConstraintViolation<Dataset> cv : errors) {
                    writer.write("  " + cv.getPropertyPath() + " : " + cv.getMessage());
                    writer.newLine();
                }
            }
        }
    }
}
