/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature;

import java.util.ArrayList;
import java.util.List;
import org.apache.sis.util.iso.Names;
import org.geotoolkit.feature.type.AttributeDescriptor;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.feature.type.PropertyDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * Builds a feature type from its name and properties.
 */
public class FeatureTypeBuilder {

    private GenericName name;
    private final List<PropertyDescriptor> descriptors = new ArrayList<>();
    private String defaultGeometry;

    public void setName(final GenericName name) {
        this.name = name;
    }

    public void setName(final String name) {
        this.name = Names.createLocalName(null, ":", name);
    }

    public void add(final PropertyDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    public void add(final String name, final Class<?> binding, final CoordinateReferenceSystem crs) {
        add(new AttributeDescriptor(Names.createLocalName(null, ":", name), binding, 1, 1, crs));
    }

    public void add(final String name, final Class<?> binding) {
        add(name, binding, null);
    }

    public void add(final GenericName name, final Class<?> binding) {
        add(new AttributeDescriptor(name, binding, 1, 1, null));
    }

    /**
     * Here min, max, nillable and userData are all dropped and the attribute always gets one
     * occurrence, whereas geotoolkit's builder keeps the given cardinality and nillability.
     */
    public void add(final GenericName name, final Class<?> binding, int min, int max, boolean nillable, Object userData) {
        add(new AttributeDescriptor(name, binding, min, max, null));
    }

    public void setDefaultGeometry(final String name) {
        defaultGeometry = name;
    }

    public void setDefaultGeometry(final GenericName name) {
        defaultGeometry = name.tip().toString();
    }

    public FeatureType buildFeatureType() {
        // A type with no declared default geometry takes its first geometry property.
        String geom = defaultGeometry;
        for (int i = 0; geom == null && i < descriptors.size(); i++) {
            if (com.vividsolutions.jts.geom.Geometry.class.isAssignableFrom(descriptors.get(i).getType().getBinding())) {
                geom = descriptors.get(i).getName().tip().toString();
            }
        }
        return new FeatureType(name, new ArrayList<>(descriptors), geom);
    }

    public FeatureType buildSimpleFeatureType() {
        return buildFeatureType();
    }
}
