/*
 * Stores sites as features in a single shapefile and keeps two in-memory views in step with it: a
 * per-name cache of Site objects and a weakly held, sorted observable list of every site name. The
 * constructor opens or creates the shapefile and makes sure the feature type is registered under
 * NAME. Lookups query the store with an equality filter on the NAME attribute. Create, update and
 * delete write to the store first and only then patch the cache and the name list. Static helpers
 * convert between Site and Feature using the schema built by getSiteType.
 */
package fr.valdetia.rhomeo.core.data.site;

import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.PreDestroy;

import org.apache.sis.storage.DataStoreException;
import org.apache.sis.util.ArgumentChecks;
import org.apache.sis.util.collection.Cache;
import org.apache.sis.util.iso.Names;
import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.FeatureIterator;
import org.geotoolkit.data.FeatureReader;
import org.geotoolkit.data.FeatureWriter;
import org.geotoolkit.data.query.Query;
import org.geotoolkit.data.query.QueryBuilder;
import org.geotoolkit.data.shapefile.ShapefileFeatureStore;
import org.geotoolkit.data.shapefile.ShapefileFeatureStoreFactory;
import org.geotoolkit.factory.FactoryFinder;
import org.geotoolkit.factory.Hints;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureBuilder;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.parameter.Parameters;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.util.FactoryException;
import org.opengis.util.LocalName;
import org.springframework.stereotype.Repository;
import org.springframework.validation.annotation.Validated;

@Repository
@Validated
public class SiteRepositoryImpl implements SiteRepository {

    /**
     * Feature type name used for every query, writer and schema build; the constructor compares
     * the store's name against it.
     */
    private static final LocalName NAME = Names.createLocalName(null, ":", "sites");

    /**
     * Built lazily on the first getSiteType call and then reused by every instance and by the
     * static converters.
     */
    private static FeatureType SITE_TYPE;

    private final FilterFactory2 ff;

    /**
     * The sorted name list lives only while some caller still holds the list returned by
     * findNames. Once it is collected, the next findNames rereads the names from the store, and
     * mutators skip patching it.
     */
    private WeakReference<ObservableList<String>> allNames;

    /**
     * Sites keyed by name; findOne fills it on a miss, and create, update and delete keep it in
     * step with the store.
     */
    private final Cache<String, Site> cache;

    private final ShapefileFeatureStore store;

    public SiteRepositoryImpl() throws Exception {
        // The directory must exist before the factory can create the shapefile inside it.
        Files.createDirectories(RhomeoCore.SITES_PATH);

        final ParameterValueGroup parameters = ShapefileFeatureStoreFactory.PARAMETERS_DESCRIPTOR.createValue();
        Parameters.getOrCreate(ShapefileFeatureStoreFactory.PATH, parameters).setValue(RhomeoCore.SITES_SHP_PATH.toUri());
        Parameters.getOrCreate(ShapefileFeatureStoreFactory.NAMESPACE, parameters).setValue("no namespace");

        final ShapefileFeatureStoreFactory fact = new ShapefileFeatureStoreFactory();

        if (Files.exists(RhomeoCore.SITES_SHP_PATH)) {
            store = fact.open(parameters);
        } else {
            store = fact.create(parameters);
            store.createFeatureType(NAME, getSiteType());
        }

        //check if namespace has been changed
        if (store.getName() == null || !store.getName().equals(NAME)) {
            // Re-registers the schema when the stored type name differs from NAME, so that later
            // queries and writers by NAME resolve.
            store.createFeatureType(NAME, getSiteType());
        }

        final Hints hints = new Hints();
        hints.put(Hints.FILTER_FACTORY, FilterFactory2.class);
        // A FilterFactory2 is requested because newNameFilter needs its property and literal
        // builders.
        ff = (FilterFactory2) FactoryFinder.getFilterFactory(hints);

        cache = new Cache<>(4, 0, false);
    }

    private synchronized ObservableList<String> getCachedNames() {
        // Returns null both before the list is first built and after it has been collected, so
        // every caller must test for null.
        return allNames == null ? null : allNames.get();
    }

    private Filter newNameFilter(String nameValue) {
        // Equality filter on the NAME attribute. It is sent to the store in filteredByName and
        // evaluated in memory in updateFeature and delete.
        return ff.equals(ff.property(RhomeoCore.FT_PROPERTIES.NAME.name()), ff.literal(nameValue));
    }

    private FeatureCollection filteredByName(String name) {
        // trim() throws NullPointerException on a null name, and a blank name is rejected by
        // ensureNonEmpty. Each call opens a new session and returns a collection that is read when
        // iterated.
        ArgumentChecks.ensureNonEmpty("Name to search", name.trim());
        return store.createSession(false).getFeatureCollection(QueryBuilder.filtered(NAME, newNameFilter(name)));
    }

    private synchronized boolean exists(final String siteName) {
        ArgumentChecks.ensureNonEmpty("Name to search", siteName.trim());

        // True when at least one stored feature has exactly this name.
        return !filteredByName(siteName).isEmpty();
    }

    @Override
    public synchronized Site findOne(final String name) {
        // Null or empty names return null without touching the store or the cache. A blank name
        // such as "  " passes this test, then filteredByName rejects it, and the error is wrapped
        // below.
        if (name == null || name.isEmpty()) {
            return null;
        }

        try {
            return cache.getOrCreate(name, () -> {
                FeatureCollection col = filteredByName(name);
                if (col.isEmpty()) {
                    return null;
                } else {
                    try (FeatureIterator it = col.iterator()) {
                        // Only the first matching feature is converted when several share the
                        // name; try-with-resources closes the iterator.
                        return toSite(it.next());
                    }
                }
            });
        } catch (Exception e) {
            throw new RhomeoRuntimeException("Cannot load site named " + name, e);
        }
    }

    @Override
    public synchronized void create(final Site site) throws DuplicatedKeyException {
        ArgumentChecks.ensureNonNull("Site", site);
        if (exists(site.getName())) {
            throw new DuplicatedKeyException();
        }

        try {
            final Feature toAdd = toFeature(site);
            store.addFeatures(NAME, Collections.singleton(toAdd));
        } catch (DataStoreException e) {
            throw new RhomeoRuntimeException(e);
        }

        ObservableList<String> cached = getCachedNames();
        if (cached != null) {
            cached.add(site.getName());
            // have to resort the list
            Collections.sort(cached);
        }

        // The caller's own Site instance is cached as the value for its name.
        cache.put(site.getName(), site);
    }

    @Override
    public synchronized ObservableList<Site> findAll() {
        throw new UnsupportedOperationException("Cannot load full site list in memory !");
    }

    @Override
    public synchronized ObservableList<String> findNames() {
        ObservableList<String> result = getCachedNames();
        if (result == null) {
            List<String> sites = new ArrayList<>();
            try {
                QueryBuilder builder = new QueryBuilder(store.getName());
                builder.setProperties(new String[]{RhomeoCore.FT_PROPERTIES.NAME.name()});
                final Query query = builder.buildQuery();
                try (FeatureReader reader = store.getFeatureReader(query)) {
                    while (reader.hasNext()) {
                        sites.add(reader.next().getPropertyValue(RhomeoCore.FT_PROPERTIES.NAME.name()).toString());
                    }
                }
            } catch (DataStoreException ex) {
                throw new RhomeoRuntimeException(ex);
            }
            Collections.sort(sites);
            result = FXCollections.observableList(sites);
            // Held weakly so the list can be collected once no caller holds it; see allNames.
            allNames = new WeakReference<>(result);
        }
        return FXCollections.unmodifiableObservableList(result);
    }

    /**
     * Opens a writer over every feature and tests the filter in memory, rewriting each match in
     * place. If no feature matches, it throws IllegalArgumentException, which update wraps.
     */
    private synchronized void updateFeature(Filter filter, Site site) throws DataStoreException {
        boolean found = false;
        try (FeatureWriter writer = store.getFeatureWriter(NAME, Filter.INCLUDE)) {
            while (writer.hasNext()) {
                Feature f = writer.next();
                if (filter.evaluate(f)) {
                    toFeature(f, site);
                    writer.write();
                    found = true;
                }
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Cannot update unexisting site !");
        }
    }

    @Override
    public void update(final Site site) {
        try {
            // With a null old name the site is matched by its own name, so no rename happens and
            // the duplicate check cannot fire; the catch only satisfies the checked signature.
            update(site, null);
        } catch (DuplicatedKeyException ex) {
            throw new RhomeoRuntimeException(ex);
        }
    }

    @Override
    public synchronized void update(final Site site, String oldName) throws DuplicatedKeyException {
        ArgumentChecks.ensureNonNull("Site", site);
        boolean needsToSort = false;

        if (oldName == null || oldName.trim().isEmpty() || oldName.equals(site.getName())) {
            oldName = site.getName();
        } else {
            needsToSort = true;
        }
        // At this point oldName is null only when the site itself has a null name.
        ArgumentChecks.ensureNonNull("Name to update", oldName);

        if (!oldName.equals(site.getName()) && exists(site.getName())) {
            throw new DuplicatedKeyException("Cannot change site name because another one already has the same name !");
        }

        try {
            // Any failure, including IllegalArgumentException for a site not found, is rethrown as
            // RhomeoRuntimeException before either in-memory view is touched.
            updateFeature(newNameFilter(oldName), site);
        } catch (Exception e) {
            throw new RhomeoRuntimeException(e);
        }

        if (needsToSort) {
            ObservableList<String> cached = getCachedNames();
            if (cached != null) {
                cached.set(cached.indexOf(oldName), site.getName());
                Collections.sort(cached);
            }
        }

        if (needsToSort) {
            cache.remove(oldName);
            cache.put(site.getName(), site);
        } else {
            // Same key, so the cached value is replaced; replace only changes an entry that
            // already exists, so a site not yet loaded stays out of the cache.
            cache.replace(oldName, site);
        }
    }

    @Override
    public synchronized void delete(final String name) {
        ArgumentChecks.ensureNonEmpty("Site name", name.trim());
        Filter filter = newNameFilter(name);
        try {
            try (FeatureWriter writer = store.getFeatureWriter(NAME, Filter.INCLUDE)) {
                while (writer.hasNext()) {
                    Feature f = writer.next();
                    if (filter.evaluate(f)) {
                        writer.remove();
                    }
                }
            }
        } catch (DataStoreException e) {
            throw new RhomeoRuntimeException(e);
        }

        ObservableList<String> cached = getCachedNames();
        if (cached != null) {
            // removeAll drops every copy of the name, not just the first.
            cached.removeAll(Collections.singleton(name));
        }

        cache.remove(name);
    }

    @PreDestroy
    @Override
    public synchronized void close() throws Exception {
        allNames = null;
        store.close();
    }

    /**
     * Schema: a MultiPolygon default geometry in the site CRS plus ten String attributes. A
     * FactoryException from the CRS lookup is wrapped in RhomeoRuntimeException.
     */
    public static final FeatureType getSiteType() {

        if (SITE_TYPE == null) {
            FeatureTypeBuilder ftb = new FeatureTypeBuilder();
            ftb.setName(NAME);
            try {
                ftb.add(RhomeoCore.FT_PROPERTIES.the_geom.name(), MultiPolygon.class, RhomeoCore.getSiteCRS());
            } catch (FactoryException ex) {
                throw new RhomeoRuntimeException(ex);
            }
            ftb.add(RhomeoCore.FT_PROPERTIES.NAME.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.REMARKS.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.COUNTY.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.REFERENT.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.ORG.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.TYPE.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.ODONATE.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.ORTHOPTERE.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.TRAVAUX.name(), String.class);
            ftb.add(RhomeoCore.FT_PROPERTIES.SUIVI.name(), String.class);
            ftb.setDefaultGeometry(RhomeoCore.FT_PROPERTIES.the_geom.name());

            SITE_TYPE = ftb.buildFeatureType();
        }

        return SITE_TYPE;
    }

    /**
     * Create a feature from a site.
     */
    public static Feature toFeature(final Site site) throws DataStoreException {

        FeatureBuilder sfb = new FeatureBuilder(getSiteType());

        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.the_geom.name(), site.getGeometry());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.COUNTY.name(), site.getCountyCode());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.NAME.name(), site.getName());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.ODONATE.name(), site.getOdonateType());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.ORTHOPTERE.name(), site.getOrthoptereType());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.ORG.name(), site.getOrganization());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.REFERENT.name(), site.getReferent());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.REMARKS.name(), site.getRemarks());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.TYPE.name(), site.getZoneType());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.TRAVAUX.name(), site.getTravaux());
        sfb.setPropertyValue(RhomeoCore.FT_PROPERTIES.SUIVI.name(), site.getTravText());

        return sfb.buildFeature(site.getName());

    }

    /**
     * Fill a feature from a site.
     */
    public static void toFeature(final Feature feature, final Site site) throws DataStoreException {

        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.the_geom.name(), site.getGeometry());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.COUNTY.name(), site.getCountyCode());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.NAME.name(), site.getName());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.ODONATE.name(), site.getOdonateType());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.ORTHOPTERE.name(), site.getOrthoptereType());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.ORG.name(), site.getOrganization());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.REFERENT.name(), site.getReferent());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.REMARKS.name(), site.getRemarks());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.TYPE.name(), site.getZoneType());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.TRAVAUX.name(), site.getTravaux());
        feature.setPropertyValue(RhomeoCore.FT_PROPERTIES.SUIVI.name(), site.getTravText());

    }

    /**
     * Each attribute is read with getValue().toString(), so every attribute must be non-null; a
     * null value throws NullPointerException, which findOne wraps. The geometry must be a
     * MultiPolygon, or the cast fails.
     */
    public static Site toSite(final Feature feature) {

        final SiteImpl newSite = new SiteImpl((MultiPolygon) feature.getProperty(RhomeoCore.FT_PROPERTIES.the_geom.name()).getValue());

        newSite.setCountyCode(feature.getProperty(RhomeoCore.FT_PROPERTIES.COUNTY.name()).getValue().toString());
        newSite.setName(feature.getProperty(RhomeoCore.FT_PROPERTIES.NAME.name()).getValue().toString());
        newSite.setOdonateType(feature.getProperty(RhomeoCore.FT_PROPERTIES.ODONATE.name()).getValue().toString());
        newSite.setOrthoptereType(feature.getProperty(RhomeoCore.FT_PROPERTIES.ORTHOPTERE.name()).getValue().toString());
        newSite.setOrganization(feature.getProperty(RhomeoCore.FT_PROPERTIES.ORG.name()).getValue().toString());
        newSite.setReferent(feature.getProperty(RhomeoCore.FT_PROPERTIES.REFERENT.name()).getValue().toString());
        newSite.setRemarks(feature.getProperty(RhomeoCore.FT_PROPERTIES.REMARKS.name()).getValue().toString());
        newSite.setZoneType(feature.getProperty(RhomeoCore.FT_PROPERTIES.TYPE.name()).getValue().toString());
        newSite.setTravaux(feature.getProperty(RhomeoCore.FT_PROPERTIES.TRAVAUX.name()).getValue().toString());
        newSite.setTravText(feature.getProperty(RhomeoCore.FT_PROPERTIES.SUIVI.name()).getValue().toString());

        return newSite;
    }
}
