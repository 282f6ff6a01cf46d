/*
 * Turns a site into export files: the GeoJSON, shapefile and KML writers each rebuild the site's
 * feature through SiteRepositoryImpl.toFeature, and writeZip runs all three in a temporary folder
 * and copies the results into one ZIP archive. Separately, writeMetadata serializes a data context
 * as JSON with Jackson, and writeMetadataText writes a plain UTF-8 summary of a processing run.
 * The GeoJSON, JSON, text and KML writers overwrite any file already at their target and close
 * their streams before returning. The KML export alone reprojects the geometry, from the site CRS
 * to WGS84.
 */
package fr.valdetia.rhomeo.core.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.data.site.SiteRepositoryImpl;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.io.BufferedWriter;
import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.util.Collections;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.storage.DataStoreException;
import org.geotoolkit.data.shapefile.ShapefileFeatureStore;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.geometry.jts.JTS;
import org.geotoolkit.nio.IOUtilities;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;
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
        // The name is fixed, so a second export to the same folder overwrites site.geojson;
        // Files.newOutputStream truncates an existing file.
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
        // Always named metadata.json inside dir; Jackson writes the context with default
        // ObjectMapper settings, and the try block closes the writer even when serialization
        // fails.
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
        // Sections come in a fixed order, and the Référentiels and Indicateurs headings are
        // written even when their collections are null, leaving those sections empty.
        try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            writer.write("Site : " + site.getName());
            writer.newLine();
            writer.write("Protocole : " + protocol.getName());
            writer.newLine();
            writer.write("Référentiels :");
            writer.newLine();
            if (references != null) {
                for (Map.Entry<ReferenceDescription, Version> e : references.entrySet()) {
                    // Entries follow the map's iteration order, and each version is written
                    // through its toString.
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
            // Unlike the sections above, Paramètres appears only when there is at least one user
            // value.
            if (userData != null && !userData.isEmpty()) {
                writer.write("Paramètres :");
                writer.newLine();
                for (Map.Entry<String, Object> e : userData.entrySet()) {
                    writer.write("  " + e.getKey() + " : " + e.getValue());
                    writer.newLine();
                }
            }
            // The count is always written: null errors give "Erreurs du jeu de données : 0", while
            // two violations give a count of 2 followed by two lines of property path and message.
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

    /**
     * Writes the site as a shapefile (.shp, .shx, .dbf, .prj, .cpg) in EPSG:2154.
     */
    public static void writeShp(final Site site, final File target) throws DataStoreException {
        // Closing the store through try-with-resources releases its files even if adding the
        // feature fails. The feature type is created from the site type before the single feature
        // is added under the same type name, and the extra files take the base name of target.
        try (ShapefileFeatureStore store = new ShapefileFeatureStore(target.toURI())) {
            store.createFeatureType(SiteRepositoryImpl.getSiteType().getName(), SiteRepositoryImpl.getSiteType());
            store.addFeatures(SiteRepositoryImpl.getSiteType().getName(), Collections.singleton(SiteRepositoryImpl.toFeature(site)));
        }
    }

    /**
     * Writes the site as a KML placemark in WGS84 longitude and latitude, its attributes as
     * extended data.
     */
    public static void writeKml(final Site site, final File target) throws IOException, XMLStreamException, TransformException {
        // Works on a clone so that attaching the site CRS does not change the site's own geometry;
        // FactoryException is rethrown as TransformException so callers handle a single kind of
        // reprojection failure.
        final Geometry wgs84;
        try {
            final Geometry geometry = (Geometry) site.getGeometry().clone();
            JTS.setCRS(geometry, RhomeoCore.getSiteCRS());
            // normalizedGeographic puts longitude first, the axis order KML expects, so the x,y
            // pairs written later are longitude,latitude.
            wgs84 = JTS.convertToCRS(geometry, CommonCRS.WGS84.normalizedGeographic());
        } catch (FactoryException e) {
            throw new TransformException(e.getLocalizedMessage(), e);
        }
        // The try closes the stream, as XMLStreamWriter.close does not close the underlying
        // stream; a DataStoreException raised while building the feature leaves as an IOException.
        try (OutputStream out = Files.newOutputStream(target.toPath())) {
            final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("kml");
            // Declared right after the start tag, so xmlns sits on the kml element and every child
            // inherits it.
            xml.writeDefaultNamespace("http://www.opengis.net/kml/2.2");
            xml.writeStartElement("Placemark");
            xml.writeStartElement("name");
            xml.writeCharacters(site.getName());
            xml.writeEndElement();
            xml.writeStartElement("ExtendedData");
            // Attributes come from the same feature as the other exports; null values and the
            // geometry are left out, and each Data name is the local part of the property name.
            final Feature feature = SiteRepositoryImpl.toFeature(site);
            for (org.geotoolkit.feature.Property p : feature.getProperties()) {
                if (p.getValue() != null && !(p.getValue() instanceof Geometry)) {
                    xml.writeStartElement("Data");
                    xml.writeAttribute("name", p.getName().tip().toString());
                    xml.writeStartElement("value");
                    xml.writeCharacters(p.getValue().toString());
                    xml.writeEndElement();
                    xml.writeEndElement();
                }
            }
            xml.writeEndElement();
            xml.writeStartElement("MultiGeometry");
            // Every part of the reprojected geometry is cast to Polygon, so the site geometry must
            // be polygonal, and any other kind of part throws ClassCastException. Each polygon
            // gets one outer ring and its holes as inner rings.
            for (int i = 0; i < wgs84.getNumGeometries(); i++) {
                final Polygon polygon = (Polygon) wgs84.getGeometryN(i);
                xml.writeStartElement("Polygon");
                writeKmlRing(xml, "outerBoundaryIs", polygon.getExteriorRing());
                for (int j = 0; j < polygon.getNumInteriorRing(); j++) {
                    writeKmlRing(xml, "innerBoundaryIs", polygon.getInteriorRingN(j));
                }
                xml.writeEndElement();
            }
            // Closes MultiGeometry, Placemark and kml, in that order, matching the start elements
            // above.
            xml.writeEndElement();
            xml.writeEndElement();
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (DataStoreException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes one ring as boundary/LinearRing/coordinates with space-separated x,y pairs and no
     * altitude: points (5.1, 45.2) and (5.3, 45.2) give "5.1,45.2 5.3,45.2" once the trailing
     * space is trimmed. The closing point of the ring is written like any other.
     */
    private static void writeKmlRing(final XMLStreamWriter xml, final String boundary, final LineString ring) throws XMLStreamException {
        xml.writeStartElement(boundary);
        xml.writeStartElement("LinearRing");
        xml.writeStartElement("coordinates");
        final StringBuilder sb = new StringBuilder();
        for (Coordinate c : ring.getCoordinates()) {
            sb.append(c.x).append(',').append(c.y).append(' ');
        }
        xml.writeCharacters(sb.toString().trim());
        xml.writeEndElement();
        xml.writeEndElement();
        xml.writeEndElement();
    }

    /**
     * Writes a ZIP archive holding the site as shapefile, KML and GeoJSON.
     */
    public static void writeZip(final Site site, final File target) throws IOException, DataStoreException, XMLStreamException, TransformException {
        // The exports go to a temporary folder first, so the archive receives exactly the files
        // the three writers produced.
        final Path dir = Files.createTempDirectory("site");
        try {
            // The site name becomes the shapefile and KML file name, so it has to be valid as a
            // file name; the GeoJSON keeps its fixed name, site.geojson.
            writeShp(site, dir.resolve(site.getName() + ".shp").toFile());
            writeKml(site, dir.resolve(site.getName() + ".kml").toFile());
            writeGeoJson(site, dir);
            // Any file at target is removed before the archive is opened; Files.copy below runs
            // without REPLACE_EXISTING, so an entry name already present in the archive would make
            // it fail.
            Files.deleteIfExists(target.toPath());
            try (FileSystem zip = RhomeoCore.toZipFileSystem(target.toPath())) {
                // Entries are flat: each file lands at the root of the archive under its own file
                // name.
                for (Path p : IOUtilities.listChildren(dir)) {
                    Files.copy(p, zip.getPath(p.getFileName().toString()));
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        } finally {
            // The temporary folder is deleted whether the export succeeds or fails.
            IOUtilities.deleteRecursively(dir);
        }
    }
}
