/*
 * Tracks, for one site and year, eight availability flags: four layers, each either local or
 * offered by the WFS server. getFeatureCollection finds the site's folder, picks the shapefile of
 * the requested layer type and queries it with an optional intersection filter. unionIntersecting
 * builds on that call to merge the matching geometries into one. The flags are plain JavaFX
 * properties that this class never reads.
 */
package fr.valdetia.rhomeo.core.data.reference;

import com.vividsolutions.jts.geom.Geometry;

import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.util.GeometryUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.sis.storage.DataStoreException;
import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.query.QueryBuilder;
import org.geotoolkit.data.shapefile.ShapefileFeatureStore;
import org.geotoolkit.display2d.GO2Utilities;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.filter.DefaultPropertyName;

/**
 * The geographic layers of a year, for a site: which ones are stored locally (under
 * referential_geo/&lt;site geometry hash or site name&gt;/&lt;year&gt;/) and which ones the WFS
 * server offers. Referentials compare by year only.
 */
public class GeoReferential implements Comparable<GeoReferential> {

    private final Site site;
    private final int year;
    /**
     * Each flag starts false; local and WFS flags are separate, so each side of a layer is known
     * independently.
     */
    private final BooleanProperty zoneHydroLocal = new SimpleBooleanProperty();
    private final BooleanProperty rpgLocal = new SimpleBooleanProperty();
    private final BooleanProperty tacheArtifLocal = new SimpleBooleanProperty();
    private final BooleanProperty tacheUrbaineLocal = new SimpleBooleanProperty();
    private final BooleanProperty zoneHydroWFS = new SimpleBooleanProperty();
    private final BooleanProperty rpgWFS = new SimpleBooleanProperty();
    private final BooleanProperty tacheArtifWFS = new SimpleBooleanProperty();
    private final BooleanProperty tacheUrbaineWFS = new SimpleBooleanProperty();

    public GeoReferential(final Site site, final int year) {
        this.site = site;
        this.year = year;
    }

    public int getYear() {
        return year;
    }

    public BooleanProperty zoneHydroLocal() {
        return zoneHydroLocal;
    }

    public BooleanProperty rpgLocal() {
        return rpgLocal;
    }

    public BooleanProperty tacheArtifLocal() {
        return tacheArtifLocal;
    }

    public BooleanProperty tacheUrbaineLocal() {
        return tacheUrbaineLocal;
    }

    public BooleanProperty zoneHydroWFS() {
        return zoneHydroWFS;
    }

    public BooleanProperty rpgWFS() {
        return rpgWFS;
    }

    public BooleanProperty tacheArtifWFS() {
        return tacheArtifWFS;
    }

    public BooleanProperty tacheUrbaineWFS() {
        return tacheUrbaineWFS;
    }

    /**
     * @param type A layer type, e.g. {@link GeoReferentials#TYPE_RPG}.
     * @param zone Only the features intersecting it are kept; null keeps them all.
     * @return The features of the local shapefile of that type and year.
     * @throws IOException When no such shapefile is stored.
     */
    public FeatureCollection getFeatureCollection(final String type, final Geometry zone) throws IOException, DataStoreException {
        // The folder is looked up first by the SHA-1 of the site geometry and, only if that folder
        // is missing, by the site name, so a renamed site with an unchanged geometry still finds
        // its data.
        Path folder = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(GeometryUtils.getSha1(site.getGeometry()));
        if (!Files.isDirectory(folder)) {
            folder = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(site.getName());
        }
        folder = folder.resolve(String.valueOf(year));
        Path shp = null;
        // A missing year folder is not an error here; it leaves shp null and ends in the
        // IOException below.
        if (Files.isDirectory(folder)) {
            for (Path p : org.geotoolkit.nio.IOUtilities.listChildren(folder)) {
                // The file name is lowercased but type is not, so type must be lower case: rpg
                // matches RPG_2018.shp. If several files match, the last one listed wins.
                final String name = p.getFileName().toString().toLowerCase();
                if (name.startsWith(type) && name.endsWith(".shp")) {
                    shp = p;
                }
            }
        }
        if (shp == null) {
            throw new IOException("No " + type + " layer for year " + year);
        }
        try (ShapefileFeatureStore store = new ShapefileFeatureStore(shp.toUri())) {
            final QueryBuilder qb = new QueryBuilder(store.getName());
            // The filter tests intersection between the store's own geometry attribute, looked up
            // by name, and the zone given as a literal.
            if (zone != null) {
                qb.setFilter(GO2Utilities.FILTER_FACTORY.intersects(
                        new DefaultPropertyName(store.getFeatureType().getGeometryDescriptor().getName().tip().toString()),
                        GO2Utilities.FILTER_FACTORY.literal(zone)));
            }
            return store.createSession(false).getFeatureCollection(qb.buildQuery());
        }
    }

    /**
     * @return The union of the geometries of the layer's features intersecting the zone, empty
     * when there is none.
     */
    public Optional<Geometry> unionIntersecting(final String type, final Geometry zone) throws IOException, DataStoreException {
        final List<Geometry> geometries = new ArrayList<>();
        for (Feature f : getFeatureCollection(type, zone)) {
            // Features whose default geometry is missing or is not a JTS geometry are skipped
            // rather than failing the union.
            if (f.getDefaultGeometryProperty().getValue() instanceof Geometry) {
                geometries.add((Geometry) f.getDefaultGeometryProperty().getValue());
            }
        }
        // buildGeometry gathers the pieces into one collection and union dissolves their overlaps,
        // so two overlapping fields become one polygon; an empty list gives Optional.empty rather
        // than an empty geometry.
        return geometries.isEmpty() ? Optional.empty()
                : Optional.of(GO2Utilities.JTS_FACTORY.buildGeometry(geometries).union());
    }

    @Override
    public int compareTo(final GeoReferential o) {
        // Year alone decides the order, so a sorted set keeps only one referential per year, even
        // across sites.
        return Integer.compare(year, o.year);
    }
}
