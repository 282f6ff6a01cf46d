/*
 * Finds, lists and downloads the geographic referential layers of a site, from a local folder tree
 * and from one configured WFS server. Local data lives under REFERENCIELS_GEO_PATH in a folder
 * named by the SHA-1 of the site geometry, or by the site name as a fallback. That folder has one
 * subfolder per year, holding files whose names start with a referential type. WFS layers are
 * recognized by names of the form type_year, and getReferentials merges both sources into one
 * sorted list of GeoReferential. downloadReferential fetches the hydrologic zones first, cuts the
 * other three types to their union, and writes each as a shapefile, streaming GetFeature responses
 * through StreamingFeatureReader; every WFS operation reuses the one lazily built client.
 */
package fr.valdetia.rhomeo.core.data.reference;

import com.vividsolutions.jts.geom.Geometry;

import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.preferences.net.NetPreferences;
import fr.valdetia.rhomeo.core.util.GeometryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.sis.storage.DataStoreException;
import org.geotoolkit.data.FeatureReader;
import org.geotoolkit.data.FeatureStoreRuntimeException;
import org.geotoolkit.data.FeatureWriter;
import org.geotoolkit.data.query.Query;
import org.geotoolkit.data.query.QueryBuilder;
import org.geotoolkit.data.shapefile.ShapefileFeatureStore;
import org.geotoolkit.data.wfs.GetFeatureRequest;
import org.geotoolkit.data.wfs.WebFeatureClient;
import org.geotoolkit.data.wfs.WebFeatureException;
import org.geotoolkit.display2d.GO2Utilities;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.FeatureUtilities;
import org.geotoolkit.feature.type.AttributeDescriptor;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.feature.type.PropertyDescriptor;
import org.geotoolkit.feature.xml.XmlFeatureReader;
import org.geotoolkit.feature.xml.jaxp.JAXPStreamFeatureReader;
import org.geotoolkit.filter.DefaultPropertyName;
import org.geotoolkit.map.FeatureMapLayer;
import org.geotoolkit.map.MapBuilder;
import org.geotoolkit.map.MapItem;
import org.geotoolkit.nio.IOUtilities;
import org.geotoolkit.wfs.xml.WFSVersion;
import org.opengis.filter.Filter;
import org.opengis.util.FactoryException;
import org.opengis.util.GenericName;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Geographical referentials storage. Referential are stored into directory, named with site's geometry hash.
 *   Subdirectories are then named according to year. Each directory contains known referentials zone for this year.
 * Known referentials : {@link #TYPE_ZONE_HYDRO zone hydrologic}, {@link #TYPE_RPG RPG}, 
 *   {@link #TYPE_TACHE_ARTIF agricol or artificial spaces}, {@link #TYPE_TACHE_URBAINE urban spaces}.
 */
@Component
public class GeoReferentials {

    /**
     * Hydrologic zones name
     */
    public static final String TYPE_ZONE_HYDRO = "zonehydro";
    /**
     * RPG referential name
     */
    public static final String TYPE_RPG = "rpg";
    /**
     * Agricol or artificial spaces
     */
    public static final String TYPE_TACHE_ARTIF = "tacheartif";
    /**
     * Urban spaces.
     */
    public static final String TYPE_TACHE_URBAINE = "tacheurbaine";
    
    /**
     * The four recognized type prefixes: getWFSReferentials accepts a layer only when the part of
     * its name before the underscore is in this list, and downloadReferential fetches each of them
     * for a year.
     */
    private static final List<String> NAMES = Arrays.asList(TYPE_ZONE_HYDRO,TYPE_RPG,TYPE_TACHE_ARTIF,TYPE_TACHE_URBAINE);
    
    /**
     * Source of the WFS_URL preference, injected by Spring; getWFSClient reads it only while no
     * client exists, so a later change of the preference is not picked up once a client has been
     * built.
     */
    @Autowired
    private NetPreferences prefs;
    
    /**
     * Lazily created WFS client shared by all WFS operations; it is assigned only inside the
     * synchronized getWFSClient.
     */
    private WebFeatureClient wfs;
    
    /**
     * Builds the client once and reuses it; synchronized so concurrent callers share one instance,
     * which they do not close.
     * A missing or blank WFS_URL preference gives IllegalStateException. Layer names are requested
     * right after the client is built.
     */
    private synchronized WebFeatureClient getWFSClient() throws MalformedURLException, DataStoreException, WebFeatureException {
        if (wfs == null) {
            String url = prefs.getPreference(NetPreferences.WFS_URL);
            // The assignment inside the condition trims the URL, so a value made only of spaces
            // counts as missing and surrounding spaces never reach the URL constructor.
            if (url == null || (url = url.trim()).isEmpty()) {
                throw new IllegalStateException("Aucune URL disponible pour les r\u00e9f\u00e9rentiels g\u00e9ographiques");
            }
            // Fixed to WFS 1.1.0; a malformed URL throws MalformedURLException here, before wfs is
            // assigned, so the next call tries again from scratch.
            wfs = new WebFeatureClient(new URL(url), null, WFSVersion.v110, true);
            // Called to contact the server right away; the returned names are discarded here.
            wfs.getNames();
        }
        return wfs;
    }
     
    /**
     * Get local and WFS referentials for the site. When a referential is available both locally and on WFS,
     *  only one entry is returned.
     * 
     * @param site
     * @return
     * @throws IllegalArgumentException
     * @throws IOException
     * @throws DataStoreException 
     */
    public ObservableList<GeoReferential> getReferentials(Site site) throws IllegalArgumentException, IOException, DataStoreException {
        // Local listing runs first and outside the try, so a disk failure always propagates, while
        // a WFS failure is handled by the catch below.
        ObservableList<GeoReferential> refs = this.getLocalReferentials(site);
        try {
            ObservableList<GeoReferential> wfsReferentials = this.getWFSReferentials();
            // Labeled loop: when a WFS entry compares equal to a local one, its four WFS flags are
            // copied onto the local entry and the outer loop moves on, so each year appears once;
            // unmatched WFS entries are appended unchanged.
            l: for(GeoReferential gr: wfsReferentials) {
                for (GeoReferential r : refs) {
                    if (r.compareTo(gr) == 0) {
                        r.tacheArtifWFS().set(gr.tacheArtifWFS().get());
                        r.tacheUrbaineWFS().set(gr.tacheUrbaineWFS().get());
                        r.zoneHydroWFS().set(gr.zoneHydroWFS().get());
                        r.rpgWFS().set(gr.rpgWFS().get());
                        continue l;
                    }
                }
                refs.add(gr);
            }
        }
        catch(Exception ex) {
            // WFS problems are fatal only when there is nothing local to show; for example,
            // offline with two local years, both are returned and the error is only logged as a
            // warning.
            if (refs.isEmpty()) throw ex;
            else RhomeoCore.LOGGER.log(Level.WARNING, null, ex);
        }
        // WFS entries come from a HashMap in no fixed order, so the merged list is sorted by
        // GeoReferential's natural order before it is returned.
        Collections.sort(refs);
        return refs;
    }
    
    /**
     * Get locally stored referential for given year.
     * 
     * @param site
     * @param year
     * @return 
     * @throws java.lang.IllegalArgumentException 
     * @throws java.io.IOException 
     */
    public GeoReferential getLocalReferential(Site site, int year) throws IllegalArgumentException, IOException {
        // Same folder choice as getLocalReferentials: the geometry SHA-1 folder first, then the
        // site-name folder when no such directory exists.
        Path folder = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(GeometryUtils.getSha1(site.getGeometry()));
        if (!Files.isDirectory(folder)) {
            //try name
            folder = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(site.getName());
        }
        // Year folders are matched by exact text, so year 2015 finds a folder named 2015 but not
        // one named 02015.
        String strYear = String.valueOf(year);
        for (Path p : IOUtilities.listChildren(folder)) {
            if (Files.isDirectory(p) && p.getFileName().toString().equals(strYear)) {
                GeoReferential ref = new GeoReferential(site, year);
                // A file marks a type as present when its lower-cased name starts with that type's
                // prefix; e.g. ZoneHydro_2015.shp sets zoneHydroLocal, the sidecar files of the
                // same layer set the flag again, and unmatched names are ignored.
                for(Path tp : IOUtilities.listChildren(p)) {
                    String tName = tp.getFileName().toString().toLowerCase();
                    if (tName.startsWith(GeoReferentials.TYPE_ZONE_HYDRO)) {
                        ref.zoneHydroLocal().set(true);
                    }
                    else if (tName.startsWith(GeoReferentials.TYPE_TACHE_URBAINE)) {
                        ref.tacheUrbaineLocal().set(true);
                    }
                    else if (tName.startsWith(GeoReferentials.TYPE_TACHE_ARTIF)) {
                        ref.tacheArtifLocal().set(true);
                    }
                    else if (tName.startsWith(GeoReferentials.TYPE_RPG)) {
                        ref.rpgLocal().set(true);
                    }
                }
                // Returns on the first child folder whose name equals the year.
                return ref;
            }
        }
        
        // No year folder matched, which is signalled with an IOException rather than a null
        // result.
        throw new IOException("Referential for year "+year+" not found");
    }
    
        /**
     * Get referentials for the site.
     * 
     * @param site
     * @return
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public ObservableList<GeoReferential> getLocalReferentials(Site site) throws IllegalArgumentException, IOException {
        // Always a new mutable list, empty when neither the SHA-1 folder nor the name folder
        // exists.
        ObservableList<GeoReferential> lst = FXCollections.observableArrayList();
        Path folder = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(GeometryUtils.getSha1(site.getGeometry()));
        if (!Files.isDirectory(folder)) {
            //try name
            folder = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(site.getName());
        }
        if (Files.isDirectory(folder)) {
            for (Path p : IOUtilities.listChildren(folder)) {
                if (Files.isDirectory(p)) {
                    int year;
                    try {
                        // Only subfolders whose name parses as an int count as years; e.g. 2015
                        // becomes year 2015, while a folder named tmp is skipped.
                        year = Integer.valueOf(p.getFileName().toString());
                    }
                    catch(NumberFormatException e) {
                        continue;
                    }
                    
                    // Type detection uses the same prefix tests as getLocalReferential.
                    GeoReferential ref = new GeoReferential(site, year);
                    for(Path tp : IOUtilities.listChildren(p)) {
                        String tName = tp.getFileName().toString().toLowerCase();
                        if (tName.startsWith(GeoReferentials.TYPE_ZONE_HYDRO)) {
                            ref.zoneHydroLocal().set(true);
                        }
                        else if (tName.startsWith(GeoReferentials.TYPE_TACHE_URBAINE)) {
                            ref.tacheUrbaineLocal().set(true);
                        }
                        else if (tName.startsWith(GeoReferentials.TYPE_TACHE_ARTIF)) {
                            ref.tacheArtifLocal().set(true);
                        }
                        else if (tName.startsWith(GeoReferentials.TYPE_RPG)) {
                            ref.rpgLocal().set(true);
                        }
                    }
                    // One entry per year folder, even when none of its files matches a known type.
                    lst.add(ref);
                }
            }
        }
        
        return lst;
    }
    
    /**
     * Get referentials types and years available on the configured WFS endpoint.
     * Result is not cached.
     * 
     * @return list of availabled references types and years.
     */
    public ObservableList<GeoReferential> getWFSReferentials() throws DataStoreException, MalformedURLException, WebFeatureException {
        // Keyed by the year text taken from the layer name, so several layers of one year collapse
        // into a single GeoReferential carrying several WFS flags.
        Map<String,GeoReferential> byYear = new HashMap<>();
        final WebFeatureClient client = this.getWFSClient();
        {
            Set<GenericName> names = client.getNames();
            for (GenericName name : names) {
                // Lower-cases the layer's local name and splits it on underscores; e.g. RPG_2014
                // gives rpg and 2014, while names with no underscore, with more than one (such as
                // rpg_2014_v2) or with an unknown prefix are skipped.
                String[] parts = name.tip().toString().toLowerCase().split("_");
                if (parts.length == 2 && NAMES.contains(parts[0])) {
                    GeoReferential ref = byYear.get(parts[1]);
                    if (ref == null) {
                        // WFS-only entries carry no site, only the year.
                        ref = new GeoReferential(null, Integer.valueOf(parts[1]));
                    }
                    switch(parts[0]) {
                        case TYPE_ZONE_HYDRO : ref.zoneHydroWFS().set(true); break;
                        case TYPE_RPG : ref.rpgWFS().set(true); break;
                        case TYPE_TACHE_URBAINE : ref.tacheUrbaineWFS().set(true); break;
                        case TYPE_TACHE_ARTIF : ref.tacheArtifWFS().set(true); break;
                    }

                    // Put back on every match so that a newly created entry is stored; putting an
                    // existing one again changes nothing.
                    byYear.put(parts[1], ref);
                }
            }
        }
        
        // A fresh list on each call, in HashMap order.
        return FXCollections.observableArrayList(byYear.values());
    }
    
    /**
     * Builds a map group with one hidden feature layer per WFS layer whose local name starts,
     * case-insensitively, with one of referentialNames; when referentialNames is null or empty,
     * every server layer is included.
     */
    public MapItem getWFSLayers(Optional<Filter> filter, String ... referentialNames) throws DataStoreException, MalformedURLException{
        MapItem result = MapBuilder.createItem();
        result.setName("WFS layers");

        final WebFeatureClient client = this.getWFSClient();
        {
            Set<GenericName> names = client.getNames().stream().filter(name -> {
                if (referentialNames == null || referentialNames.length < 1) return true;
                for (String refName : referentialNames) {
                    if (name.tip().toString().toLowerCase().startsWith(refName.toLowerCase())) return true;
                }
                return false;
            }).collect(Collectors.toSet());
            for (GenericName name : names) {
                // With a filter, the query keeps that filter and asks only for the geom property;
                // without one, the whole layer is queried.
                Query q = filter.map(f -> {
                    QueryBuilder builder = new QueryBuilder(name);
                    builder.setFilter(f);
                    builder.setProperties(new String[]{"geom"});
                    return builder.buildQuery();
                }).orElseGet(() -> QueryBuilder.all(name));
                // Each layer gets its own new session on the shared client.
                FeatureMapLayer layer = MapBuilder.createFeatureLayer(client.createSession(false).getFeatureCollection(q));
                layer.setName(name.tip().toString());
                // Layers start hidden, so adding the group displays nothing until a caller turns a
                // layer on.
                layer.setVisible(false);
                result.items().add(layer);
            }
        }
        return result;
    }
    
     /**
      * Writes into the SHA-1 folder for the year, never into the site-name folder that the read
      * methods accept as a fallback.
      */
     public void downloadReferential(Site site, int year) throws Exception {
        Path localFolder = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(GeometryUtils.getSha1(site.getGeometry())).resolve(String.valueOf(year));
        // Hydrologic zones are fetched uncut over a buffer around the site; their union then
        // becomes the clipping zone for the other three types, so hydro must be written and read
        // back first.
        Geometry buffer = GeometryUtils.computeBuffer(site.getGeometry());
        try {
            final WebFeatureClient client = this.getWFSClient();
            {
                //download hydro zones
                this.downloadReferential(TYPE_ZONE_HYDRO+'_'+year, localFolder, buffer, false, client);
                //read hydro zones to get union
                Geometry[] zhs = getLocalReferential(site,year)
                        .getFeatureCollection(GeoReferentials.TYPE_ZONE_HYDRO, null)
                        .stream().map(feat -> {return feat.getDefaultGeometryProperty().getValue();})
                        .filter(geom -> geom instanceof Geometry)
                        .toArray(size -> new Geometry[size]);
                // Zones are read back from the shapefile just written, and values that are not JTS
                // geometries are dropped; the union of the rest is the area used both to select
                // and to cut the other referentials.
                Geometry zhUnion = GO2Utilities.JTS_FACTORY.createGeometryCollection(zhs).union();

                // Copy of NAMES without the hydro type, iterated in HashSet order.
                Set<String> names = new HashSet<>(NAMES);
                names.remove(TYPE_ZONE_HYDRO);
                for (String name : names) {
                    try {
                        // cut is true here, so each feature's geometry is replaced by its
                        // intersection with the hydro union.
                        this.downloadReferential(name+'_'+year, localFolder, zhUnion, true, client);
                    } catch (IllegalArgumentException e) {
                        // A type with no layer for that year, or with nothing inside the zone, is
                        // only logged at FINE and skipped; any other failure reaches the outer
                        // catch.
                        RhomeoCore.LOGGER.log(Level.FINE, "Cannot download referential", e);
                    }
                }
            }
        }  catch (Exception ex) {
            //delete directory
            IOUtilities.deleteRecursively(localFolder);
            // Rethrown after the whole year folder is deleted, together with any types already
            // written during this call; the hydro download is outside the inner catch, so its
            // IllegalArgumentException also ends up here.
            throw ex;
        }
    }
    
    /**
     * Writes one WFS layer, matched by name, as targetDir/refName.shp, keeping only the features
     * that intersect zone and only the attributes that occur exactly once; when cut is true, each
     * feature's default geometry is replaced by its intersection with zone before copying.
     */
    protected void downloadReferential(String refName, Path targetDir, Geometry zone, boolean cut, WebFeatureClient client) throws DataStoreException, IOException, FactoryException, XMLStreamException {
        //get full name
        GenericName fullName = null;
        // Compares local names case-insensitively and stops at the first match; no match gives
        // IllegalArgumentException, which downloadReferential(Site,int) tolerates for every type
        // except hydro.
        for (GenericName n : client.getNames()) {
            if (n.tip().toString().equalsIgnoreCase(refName)) {
                fullName = n;
                break;
            }
        }
        if (fullName == null) throw new IllegalArgumentException("No layer found for name ".concat(refName));
        FeatureType featureType = client.getFeatureType(fullName);
        
        //build query, keep only attributes
        FeatureTypeBuilder outputBuilder = new FeatureTypeBuilder();
        outputBuilder.setName(fullName);

        QueryBuilder qb = new QueryBuilder(fullName);
        List<String> props = new ArrayList<>();
        // The same descriptors feed both the requested property list and the output schema, so the
        // shapefile columns match what the server is asked to return.
        for (PropertyDescriptor desc : featureType.getDescriptors()) {
            if (isSimpleAttribute(desc)) {
                props.add(desc.getName().toString());
                outputBuilder.add(desc);
            }
        }
        qb.setProperties(props.toArray(new String[0]));
        qb.setCRS(RhomeoCore.getSiteCRS());
        //filter
        qb.setFilter(GO2Utilities.FILTER_FACTORY.intersects(
                new DefaultPropertyName(featureType.getGeometryDescriptor().getName().tip().toString()), 
                GO2Utilities.FILTER_FACTORY.literal(zone)
        ));
        // Created before the shapefile store is opened on a path inside it.
        Files.createDirectories(targetDir);

        try (FeatureReader reader = this.getStreamingReader(client, qb.buildQuery())) {
            // A file name starting with refName, e.g. rpg_2015.shp, is what the prefix tests of
            // getLocalReferential later recognize.
            try (ShapefileFeatureStore outStore = new ShapefileFeatureStore(targetDir.resolve(refName+".shp").toUri())) {
                
                // An empty response throws before any schema is created, so the type is reported
                // as unavailable for this zone.
                if (!reader.hasNext()) {
                    throw new IllegalArgumentException("No data intersects given zone for layer ".concat(fullName.toString()));
                }
                
                // The output type holds only the simple attributes chosen above, under the layer's
                // full name.
                outStore.createFeatureType(fullName, outputBuilder.buildSimpleFeatureType());
                try (FeatureWriter writer = outStore.getFeatureWriterAppend(fullName)) {
                    //copy features
                    if (cut) {
                        while(reader.hasNext()) {
                            Feature next = reader.next();
                            //cut geometry
                            Object value = next.getDefaultGeometryProperty().getValue();
                            if (value instanceof Geometry) {
                                // Clips the feature just read in place before it is copied; values
                                // that are not geometries are copied unchanged.
                                next.getDefaultGeometryProperty().setValue(zone.intersection((Geometry)value));
                            }
                            FeatureUtilities.copy(
                                    next,
                                    writer.next(),
                                    false
                            );
                        }
                    }
                    else {
                        while(reader.hasNext()) {
                            FeatureUtilities.copy(
                                    reader.next(),
                                    writer.next(),
                                    false
                            );
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True only for an attribute descriptor whose minOccurs and maxOccurs are both 1, so optional,
     * repeated and non-attribute properties are left out of downloads.
     */
    private boolean isSimpleAttribute(PropertyDescriptor property) {
        return property.getMinOccurs() == 1 && property.getMaxOccurs() == 1 && property instanceof AttributeDescriptor;
    }
    
     /**
      * Builds a GetFeature request from the Query's type name, filter, maximum feature count and
      * property names, then parses the HTTP response as a feature stream.
      */
     private FeatureReader getStreamingReader(WebFeatureClient client, Query query) throws DataStoreException, IOException, XMLStreamException {
        GetFeatureRequest request = client.createGetFeature();
        // Only the local part of the type name is sent, without its namespace.
        request.setTypeName(new QName(query.getTypeName().tip().toString()));
        final Filter filter = query.getFilter();
        if (filter == null) {
            // A query without a filter asks for every feature.
            request.setFilter(Filter.INCLUDE);
        } else {
            request.setFilter(filter);
        }
        final Integer max = query.getMaxFeatures();
        // No limit is sent when the query has none.
        if (max != null) {
            request.setMaxFeatures(max);
        }
        request.setPropertyNames(query.getPropertyNames());

        //get a reader on the response
        final XmlFeatureReader reader = new JAXPStreamFeatureReader(client.getFeatureType(query.getTypeName()));
        // Elements that the feature type does not describe are skipped instead of failing the
        // parse.
        reader.getProperties().put("skipUnexpectedPropertyTags", true);
        
        InputStream stream;
        // With POST the response is read from the request itself; with GET the request URL is
        // opened directly.
        if (client.getUsePost()) {
            stream = request.getResponseStream();
        } else {
            URL url = request.getURL();
            stream = url.openStream();
        }
        // Ownership of the stream passes to the returned wrapper; if building the reader fails,
        // the stream is closed here and any close error is attached as suppressed to the original
        // one.
        try {
            FeatureReader streamReader = reader.readAsStream(stream);
        
            return new StreamingFeatureReader(streamReader, stream);
        }
        catch(Throwable t) {
            try {
                stream.close();
            } catch (Throwable t1) {
                t.addSuppressed(t1);
            }
            throw t;
        }
    }
     
    /**
     * Pairs a parsed feature reader with the HTTP stream it reads from, so closing the wrapper
     * releases both; all reading calls delegate to the source.
     */
    private static class StreamingFeatureReader implements FeatureReader {
        final FeatureReader source;
        final InputStream dataSource;

        public StreamingFeatureReader(FeatureReader source, InputStream dataSource) {
            this.source = source;
            this.dataSource = dataSource;
        }
        
        @Override
        public FeatureType getFeatureType() {
            return source.getFeatureType();
        }

        @Override
        public Feature next() throws FeatureStoreRuntimeException {
            return source.next();
        }

        @Override
        public boolean hasNext() throws FeatureStoreRuntimeException {
            return source.hasNext();
        }

        @Override
        public void close() {
            // The stream is closed in finally even when closing the source throws; an IOException
            // from the stream is logged as a warning and not rethrown.
            try {
                source.close();
            }
            finally {
                try {
                    this.dataSource.close();
                } catch (IOException ex) {
                    RhomeoCore.LOGGER.log(Level.WARNING, "An error occurred while closing data stream.", ex);
                }
            }
        }
    }
    
}
