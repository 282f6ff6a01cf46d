/*
 * Replacement for org.geotoolkit.map, which no registry serves: only what the program calls.
 */
package org.geotoolkit.map;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import org.apache.sis.geometry.GeneralEnvelope;
import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.Property;
import org.opengis.filter.Id;

/**
 * A layer showing a feature collection; its selection is an identifier filter.
 */
public class FeatureMapLayer extends MapLayer {

    private final FeatureCollection collection;
    private final Object style;
    private Id selectionFilter;

    FeatureMapLayer(final FeatureCollection collection, final Object style) {
        this.collection = collection;
        this.style = style;
    }

    public FeatureCollection getCollection() {
        return collection;
    }

    public Object getStyle() {
        return style;
    }

    public Id getSelectionFilter() {
        return selectionFilter;
    }

    public void setSelectionFilter(final Id selectionFilter) {
        this.selectionFilter = selectionFilter;
    }

    /**
     * @return The extent of the features' default geometries, in the collection's CRS.
     */
    @Override
    public org.opengis.geometry.Envelope getBounds() {
        final Envelope env = new Envelope();
        for (Feature f : collection) {
            final Property p = f.getDefaultGeometryProperty();
            if (p != null && p.getValue() instanceof Geometry) {
                env.expandToInclude(((Geometry) p.getValue()).getEnvelopeInternal());
            }
        }
        final GeneralEnvelope result = collection.getFeatureType() == null || collection.getFeatureType().getCoordinateReferenceSystem() == null
                ? new GeneralEnvelope(2) : new GeneralEnvelope(collection.getFeatureType().getCoordinateReferenceSystem());
        if (!env.isNull()) {
            result.setRange(0, env.getMinX(), env.getMaxX());
            result.setRange(1, env.getMinY(), env.getMaxY());
        }
        return result;
    }
}
