/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data;

import com.vividsolutions.jts.geom.Geometry;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.geotoolkit.data.query.Query;
import org.geotoolkit.feature.DefaultFeature;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.type.AttributeDescriptor;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.feature.type.PropertyDescriptor;
import org.geotoolkit.geometry.jts.JTS;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

/**
 * Features held in a list.
 */
public class ListFeatureCollection extends AbstractCollection<Feature> implements FeatureCollection {

    private final FeatureType type;
    private final List<Feature> features;

    public ListFeatureCollection(final FeatureType type, final List<Feature> features) {
        this.type = type;
        this.features = features;
    }

    /**
     * @return A reader of the features, which holds nothing to close.
     */
    @Override
    public FeatureReader iterator() {
        final Iterator<Feature> it = features.iterator();
        return new FeatureReader() {
            @Override
            public FeatureType getFeatureType() {
                return type;
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Feature next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public int size() {
        return features.size();
    }

    @Override
    public FeatureType getFeatureType() {
        return type;
    }

    @Override
    public FeatureCollection subCollection(final Query query) {
        return apply(type, features, query);
    }

    /**
     * Applies the filter, the property selection and the reprojection of a query.
     */
    public static ListFeatureCollection apply(final FeatureType type, final List<Feature> features, final Query query) {
        // Of the query, this stub applies only the filter, the property names, the CRS and the
        // maximum count. It ignores the start index and the sort order, which Geotoolkit's own
        // feature collections honour.
        FeatureType target = type;
        final String[] names = query.getPropertyNames();
        if (names != null || query.getCRS() != null) {
            final FeatureTypeBuilder ftb = new FeatureTypeBuilder();
            ftb.setName(type.getName());
            for (PropertyDescriptor d : type.getDescriptors()) {
                final String tip = d.getName().tip().toString();
                if (names == null || java.util.Arrays.asList(names).contains(tip)) {
                    final boolean geom = Geometry.class.isAssignableFrom(d.getType().getBinding());
                    ftb.add(new AttributeDescriptor(d.getName(), d.getType().getBinding(), d.getMinOccurs(), d.getMaxOccurs(),
                            geom && query.getCRS() != null ? query.getCRS() : d.getCoordinateReferenceSystem()));
                }
            }
            if (type.getGeometryDescriptor() != null) {
                final String geom = type.getGeometryDescriptor().getName().tip().toString();
                if (names == null || java.util.Arrays.asList(names).contains(geom)) {
                    ftb.setDefaultGeometry(geom);
                }
            }
            target = ftb.buildFeatureType();
        }
        final List<Feature> result = new ArrayList<>();
        for (Feature f : features) {
            if (query.getFilter() != null && !query.getFilter().evaluate(f)) {
                continue;
            }
            if (query.getMaxFeatures() != null && result.size() >= query.getMaxFeatures()) {
                break;
            }
            if (target != type) {
                final Object[] values = new Object[target.getDescriptors().size()];
                for (int i = 0; i < values.length; i++) {
                    Object v = f.getPropertyValue(target.getDescriptors().get(i).getName().tip().toString());
                    if (v instanceof Geometry && query.getCRS() != null) {
                        if (JTS.findCoordinateReferenceSystem((Geometry) v) == null) {
                            JTS.setCRS((Geometry) v, type.getCoordinateReferenceSystem());
                        }
                        try {
                            v = JTS.convertToCRS((Geometry) v, query.getCRS());
                        } catch (FactoryException | TransformException e) {
                            throw new FeatureStoreRuntimeException(e);
                        }
                    }
                    values[i] = v;
                }
                result.add(new DefaultFeature(target, values, f.getIdentifier().getID()));
            } else {
                result.add(f);
            }
        }
        return new ListFeatureCollection(target, result);
    }
}
