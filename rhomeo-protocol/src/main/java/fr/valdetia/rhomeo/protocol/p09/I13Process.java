/*
 * Computes two yearly agricultural-pressure percentages for the context's site: one over the
 * site's buffer and one over the union of hydrographic zones touching the site. A first pass over
 * the "rpg" layer gives each parcel id the fraction of its surface taken by counted crop codes. A
 * second pass weights each parcel piece's overlap with both areas by that fraction and sums the
 * results. The years and noCount lists are exposed live and must be filled before call runs.
 * Before the loop, call publishes noCount in session user data for the Impacting validator.
 */
package fr.valdetia.rhomeo.protocol.p09;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.reference.GeoReferential;
import fr.valdetia.rhomeo.core.data.reference.GeoReferentials;
import fr.valdetia.rhomeo.core.util.GeometryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.sis.storage.DataStoreException;
import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.FeatureIterator;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.type.FeatureType;
import org.springframework.beans.factory.annotation.Autowired;

public class I13Process extends Process {

    /**
     * used by {@link Impacting} validator constraint to check if some
     * cultivation surface is declared as not impacting.
     */
    static final String SURFACE_KEY = "Cultures non impactantes";
    /**
     * Supplies the two index providers used at the end of each yearly pass.
     */
    private final I13 indicator;
    /**
     * Left to field injection, since the process is built with new; process uses it to get the
     * referential for each site and year.
     */
    @Autowired
    private GeoReferentials georefs;
    /**
     * selected years
     */
    private final List<Integer> years = new ArrayList<>();

    /**
     * Codes of supposed no impacting culture types.
     */
    private final List<Integer> noCount = new ArrayList<>();

    public I13Process(ProcessContext context, I13 indicator) {
        super(context);
        this.indicator = indicator;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    /**
     * Returns the live list rather than a copy, so callers fill it before call; an empty list
     * yields an empty set of indexes.
     */
    public List<Integer> getYears() {
        return years;
    }

    /**
     * Live list of crop codes left out of the share; only codes 1 to 28 are looked up, so other
     * values have no effect.
     */
    public List<Integer> getNoCount() {
        return noCount;
    }

    @Override
    protected Set<? extends Index<?>> call() throws Exception {
        // Shares the noCount list itself under SURFACE_KEY, so Impacting.Validator sees the codes
        // excluded here; a failure is only logged at FINE and the computation still runs.
        try {
            Session.getInstance().getDataContext().getUserData().put(SURFACE_KEY, noCount);
        } catch (Exception e) {
            RhomeoCore.LOGGER.log(Level.FINE, "Cannot apply hack", e);
        }
        final Set<Index<?>> indexes = new HashSet<>();
        for (Integer year : years) {
            process(year, indexes);
        }
        return indexes;
    }

    private void process(final int year, Set<Index<?>> indexes) throws IOException, DataStoreException {
        final Site site = ctx.getDataCtx().getSite();
        final MultiPolygon siteGeom = ctx.getDataCtx().getSite().getGeometry();

        // The buffer area becomes the denominator of the site percentage.
        final Geometry siteGeomBuffer = GeometryUtils.computeBuffer(siteGeom);
        final double siteGeomBufferArea = siteGeomBuffer.getArea();

        // The referential is chosen per site and year, so each year reads its own "zonehydro" and
        // "rpg" layers.
        final GeoReferential georef = georefs.getLocalReferential(site, year);

        // Zones are matched against the site outline, not the buffer; with no match the exception
        // leaves call, so no index from any year is returned.
        final Geometry geom_bv = georef.unionIntersecting("zonehydro", siteGeom).orElseThrow(() -> new IllegalStateException("Aucune zone hydrographique valide."));
        final double area_bv = geom_bv.getArea();
        final FeatureCollection rpgCol = georef.getFeatureCollection("rpg", null);
        final FeatureType featureType = rpgCol.getFeatureType();
        // Parcel id to the summed fraction of its surface under counted crops; for example
        // surf_ilot 10, surf_3 4 and surf_7 1 give 0.4 + 0.1 = 0.5, or 0.4 if noCount holds 7.
        final Map<Integer, Float> pourc = new HashMap<>();
        try (final FeatureIterator ite = rpgCol.iterator()) {
            while (ite.hasNext()) {
                final Feature feature = ite.next();
                final int id_ilot = ((Number) feature.getProperty("id_ilot").getValue()).intValue();
                final Number surf_ilot = ((Number) feature.getProperty("surf_ilot").getValue());

                float p = 0;
                // Codes 1 to 28 inclusive; columns missing from the layer are skipped, and null,
                // non-numeric or non-positive surfaces add nothing.
                for (int i = 1; i < 29; i++) {
                    if (!noCount.contains(i) && featureType.getDescriptor("surf_" + i) != null) {
                        final Object surfObj = feature.getProperty("surf_" + i).getValue();
                        float surf;
                        if (surfObj instanceof Number && (surf = ((Number) surfObj).floatValue()) > 0) {
                            p += surf / surf_ilot.floatValue();
                        }
                    }
                }
                // Parcels with no counted crop stay out of the map, so the second pass skips them
                // entirely.
                if (p > 0) {
                    // Features sharing an id_ilot are parts of one parcel and carry its surfaces, so
                    // the parcel's share is taken once.
                    pourc.put(id_ilot, p);
                }
            }
        }

        double pourc_impact_site = 0;
        double pourc_impact_bv = 0;

        //calcul d'impact aux alentours
        final FeatureCollection rpgBufferCol = georef.getFeatureCollection("rpg", null);
        try (final FeatureIterator bufferIte = rpgBufferCol.iterator()) {
            while (bufferIte.hasNext()) {
                final Feature feature = bufferIte.next();
                final int id_ilot = ((Number) feature.getProperty("id_ilot").getValue()).intValue();
                final Geometry geom = (Geometry) feature.getDefaultGeometryProperty().getValue();
                // Pieces of parcels without a share contribute nothing to either sum.
                final Float pourc_impact = pourc.get(id_ilot);
                if (pourc_impact == null) {
                    continue;
                }

                // Each piece is clipped separately to the buffer and to the zone union; an overlap
                // of 200 area units with share 0.5 adds 100 to that sum.
                final double surf_inters_site = siteGeomBuffer.intersection(geom).getArea();
                final double surf_impact_site = surf_inters_site * pourc_impact;
                final double surf_inters_bv = geom_bv.intersection(geom).getArea();
                final double surf_impact_bv = surf_inters_bv * pourc_impact;

                pourc_impact_site += surf_impact_site;
                pourc_impact_bv += surf_impact_bv;
            }
        }

        // The accumulators hold weighted areas until here; for example, 100 impacted over a buffer
        // area of 1000 gives 10.0 percent.
        pourc_impact_site = pourc_impact_site * 100.0 / siteGeomBufferArea;
        pourc_impact_bv = pourc_impact_bv * 100.0 / area_bv;
        // The site value goes to AgriSite and the zone value goes to AgriBV, each tagged with the
        // year.
        indexes.add(indicator.agriSiteSpi.createIndex(pourc_impact_site, year));
        indexes.add(indicator.agriBvSpi.createIndex(pourc_impact_bv, year));
    }
}
