/*
 * Computes, for each requested year, how much of a site's surroundings is covered by urban and
 * artificial land, as ten percentage indexes per year. The caller fills the list returned by
 * getYears, then call runs process once per year, and every run adds into one shared set. process
 * buffers the site geometry and unions the "zonehydro" features that touch the buffer. It then
 * sums the areas of "tacheurbaine" and "tacheartif" features, clipped first to that union and then
 * to the buffer. Each sum becomes a percentage of the area it was clipped to and is wrapped by the
 * matching indicator descriptor.
 */
package fr.valdetia.rhomeo.protocol.p08;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.data.reference.GeoReferential;
import fr.valdetia.rhomeo.core.data.reference.GeoReferentials;
import fr.valdetia.rhomeo.core.util.GeometryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.sis.storage.DataStoreException;
import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.FeatureIterator;
import org.geotoolkit.feature.Feature;
import org.springframework.beans.factory.annotation.Autowired;

public class I12Process extends fr.valdetia.rhomeo.api.process.Process {

    /**
     * Holds the descriptors whose createIndex calls wrap the computed percentages.
     */
    private final I12 indicator;
    
    /**
     * Spring injects this, so it is not set by the constructor; process uses it to fetch the
     * referential for the site and year.
     */
    @Autowired private GeoReferentials georefs;
    
    /**
     * Starts empty; call reads it, so years must be added through getYears before running, and an
     * empty list yields an empty result.
     */
    private final List<Integer> years = new ArrayList<>();
	
    public I12Process(final ProcessContext context, final I12 indicator) 
    {
        super(context);
        this.indicator = indicator;
    }

    @Override
    public Indicator getIndicator() 
    {
        return indicator;
    }

    /**
     * Returns the live list, not a copy, so what the caller adds here is exactly what call
     * iterates.
     */
    public List<Integer> getYears()
    {
        return years;
    }

    @Override
    protected Set<? extends Index> call() throws Exception
    {
        Set<Index> indexes = new HashSet<>();
        
        // Years are processed in list order, each adding ten indexes tagged with its year.
        for (int year : years) process(year, indexes);
        
        return indexes;
    }

    private void process(final int year, final Set<Index> indexes) throws IOException, DataStoreException
    {
        final Site site = ctx.getDataCtx().getSite();
        
        final MultiPolygon siteGeom = ctx.getDataCtx().getSite().getGeometry();
        // The buffer is the site-level study area: it is the clipping shape and its area is the
        // denominator for every site percentage below.
        final Geometry siteGeomBuffer = GeometryUtils.computeBuffer(siteGeom);
        final double siteGeomBufferArea = siteGeomBuffer.getArea();
        
        final GeoReferential georef = georefs.getLocalReferential(site, year);
        
        // An empty union throws IllegalStateException, which aborts call as a whole, so no index
        // of any year is returned.
        final Geometry geom_bv = georef.unionIntersecting("zonehydro", siteGeomBuffer)
                .orElseThrow(() -> new IllegalStateException("Aucune zone hydrographique valide."));     
        // This is the denominator of every "_bv" percentage; a zero area would make them NaN or
        // infinite under double division.
        final double area_bv = geom_bv.getArea();
        
        double pdense_bv = 0;
        double dense_bv = 0;
        double tdense_bv = 0;
        double urba_bv = 0;
        
        final FeatureCollection tacheUrbaine = georef.getFeatureCollection("tacheurbaine", geom_bv);
        try (FeatureIterator urbaBvIterator = tacheUrbaine.iterator())
        {
            while(urbaBvIterator.hasNext())
            {
                final Feature feature = urbaBvIterator.next();
                final Geometry geom = (Geometry)feature.getDefaultGeometryProperty().getValue();
                
                // Clipping to the union keeps only the part of each feature that lies inside it.
                final double intersectArea = (geom_bv.intersection(geom).getArea());
                
                // A null value becomes the string "null", which matches no prefix, so that feature
                // is skipped. Only codes starting with 4, 5 or 6 count, and urba_bv collects
                // exactly those three classes.
                String reclasse = String.valueOf(feature.getProperty("reclasse").getValue());
                if (reclasse.startsWith("4")){ // Périurbain
                    pdense_bv += intersectArea;
                    urba_bv += intersectArea;
                }
                else if (reclasse.startsWith("5")){ // Dense
                    dense_bv += intersectArea;
                    urba_bv += intersectArea;
                 }
                else if (reclasse.startsWith("6")){ // Très dense
                    tdense_bv += intersectArea;
                    urba_bv += intersectArea;
                 }
            }
        }
        // For example, 250 units of periurban area in a union of 1000 gives 250*100/1000 = 25.0.
        pdense_bv = (pdense_bv * 100)/area_bv;
        dense_bv = (dense_bv * 100)/area_bv;
        tdense_bv = (tdense_bv * 100)/area_bv;
        urba_bv = (urba_bv * 100)/area_bv;
        
        // ---- BV : Surface artificialisée (à partir d'une couche propre)
        double artif_bv = 0;
                
        final FeatureCollection tacheArtif = georef.getFeatureCollection("tacheartif", geom_bv);
        try (FeatureIterator artifBvIterator = tacheArtif.iterator())
        {
            while(artifBvIterator.hasNext())
            {
                final Feature feature = artifBvIterator.next();
                final Geometry geom = (Geometry)feature.getDefaultGeometryProperty().getValue();
                // Unlike the urban layer, every feature here counts, with no class filter.
                artif_bv += geom.intersection(geom_bv).getArea();
            }
        }
        artif_bv = (artif_bv * 100)/area_bv;
        
        /*****************************************
         * SITE 
         *****************************************/
        double pdense = 0;
        double dense = 0;
        double tdense = 0;
        double urba = 0;
        // This repeats the classification above with the buffer as both query and clip geometry,
        // so these percentages are of the buffer's area.
        final FeatureCollection tacheUrbaineSite = georef.getFeatureCollection("tacheurbaine", siteGeomBuffer);
        try (FeatureIterator urbaSiteIterator = tacheUrbaineSite.iterator())
        {
            while(urbaSiteIterator.hasNext())
            {
                final Feature feature = urbaSiteIterator.next();
                final Geometry geom = (Geometry)feature.getDefaultGeometryProperty().getValue();
                
                final double intersectArea = (siteGeomBuffer.intersection(geom).getArea());
                
                String reclasse = String.valueOf(feature.getProperty("reclasse").getValue());
                if (reclasse.startsWith("4")){ // Périurbain
                    pdense += intersectArea;
                    urba += intersectArea;
                }
                else if (reclasse.startsWith("5")){ // Dense
                    dense += intersectArea;
                    urba += intersectArea;
                 }
                else if (reclasse.startsWith("6")){ // Très dense
                    tdense += intersectArea;
                    urba += intersectArea;
                 }
            }
        }
        // For example, 30 units of periurban area in a buffer of 600 gives 30*100/600 = 5.0.
        pdense = (pdense * 100)/siteGeomBufferArea;
        dense = (dense * 100)/siteGeomBufferArea;
        tdense = (tdense * 100)/siteGeomBufferArea;
        urba = (urba * 100)/siteGeomBufferArea;
        
        // ---- SITE : Surface artificialisée (à partir d'une couche propre)
        double artif = 0;
        final FeatureCollection tacheArtifSite = georef.getFeatureCollection("tacheartif", siteGeomBuffer);
        try (FeatureIterator artifSiteIterator = tacheArtifSite.iterator())
        {
            while(artifSiteIterator.hasNext())
            {
                final Feature feature = artifSiteIterator.next();
                final Geometry geom = (Geometry)feature.getDefaultGeometryProperty().getValue();
                
                final double intersectArea = (siteGeomBuffer.intersection(geom).getArea());
                artif += intersectArea;
            }
        }
        artif = (artif * 100)/siteGeomBufferArea;
        
        /** Résultat I12 **/
        indexes.add(indicator.artifSiteSpi.createIndex(artif, year));
        // Each indicator gets a site value and a hydrographic-zone value, all with the same year
        // as their entity.
        indexes.add(indicator.artifBvSpi.createIndex(artif_bv, year));
        indexes.add(indicator.pdenseSiteSpi.createIndex(pdense, year));
        indexes.add(indicator.pdenseBvSpi.createIndex(pdense_bv, year));
        indexes.add(indicator.denseSiteSpi.createIndex(dense, year));
        indexes.add(indicator.denseBvSpi.createIndex(dense_bv, year));
        indexes.add(indicator.tdenseSiteSpi.createIndex(tdense, year));
        indexes.add(indicator.tdenseBvSpi.createIndex(tdense_bv, year));
        indexes.add(indicator.urbaSiteSpi.createIndex(urba, year));
        indexes.add(indicator.urbaBvSpi.createIndex(urba_bv, year));
    }
}
