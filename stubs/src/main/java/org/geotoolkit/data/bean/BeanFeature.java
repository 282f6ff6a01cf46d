/*
 * Replacement for org.geotoolkit.data.bean, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.bean;

import com.vividsolutions.jts.geom.Geometry;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.sis.util.iso.Names;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.Property;
import org.geotoolkit.feature.type.AttributeDescriptor;
import org.geotoolkit.feature.type.FeatureType;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * A feature view of a bean: each readable property is a feature property.
 */
public class BeanFeature implements Feature {

    private final Object bean;
    private final Mapping mapping;

    public BeanFeature(final Object bean, final Mapping mapping) {
        this.bean = bean;
        this.mapping = mapping;
    }

    @Override
    public FeatureType getType() {
        return mapping.featureType;
    }

    @Override
    public FeatureId getIdentifier() {
        return mapping.buildId(bean);
    }

    @Override
    public Property getProperty(final String name) {
        final PropertyDescriptor pd = mapping.accessors.get(name);
        return pd == null ? null : new Property() {
            @Override
            public GenericName getName() {
                return mapping.featureType.getDescriptor(name).getName();
            }

            @Override
            public Object getValue() {
                try {
                    return pd.getReadMethod().invoke(bean);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void setValue(Object value) {
                try {
                    pd.getWriteMethod().invoke(bean, value);
                } catch (ReflectiveOperationException | NullPointerException e) {
                    throw new IllegalStateException("Cannot write property " + name, e);
                }
            }
        };
    }

    @Override
    public Collection<Property> getProperties() {
        final List<Property> result = new ArrayList<>();
        for (String name : mapping.accessors.keySet()) {
            result.add(getProperty(name));
        }
        return result;
    }

    /**
     * How a bean class maps to a feature type: Geometry-typed properties become geometries (the
     * first one is the default), the others attributes; idField names the identifier property.
     */
    public static class Mapping {

        public FeatureType featureType;
        protected Method idAccessor;
        private final Map<String, PropertyDescriptor> accessors = new LinkedHashMap<>();

        public Mapping(final Class clazz, final String namespace, final CoordinateReferenceSystem crs, final String idField) {
            final FeatureTypeBuilder ftb = new FeatureTypeBuilder();
            ftb.setName(Names.createLocalName(namespace, ":", clazz.getSimpleName()));
            try {
                // Interfaces are walked with their parents, which the introspector leaves out.
                final List<PropertyDescriptor> pds = new ArrayList<>();
                final List<Class<?>> types = new ArrayList<>(Collections.singletonList((Class<?>) clazz));
                for (int i = 0; i < types.size(); i++) {
                    pds.addAll(Arrays.asList(Introspector.getBeanInfo(types.get(i)).getPropertyDescriptors()));
                    types.addAll(Arrays.asList(types.get(i).getInterfaces()));
                }
                for (PropertyDescriptor pd : pds) {
                    if (pd.getReadMethod() == null || pd.getName().equals("class") || accessors.containsKey(pd.getName())) {
                        continue;
                    }
                    if (pd.getName().equals(idField)) {
                        idAccessor = pd.getReadMethod();
                    }
                    accessors.put(pd.getName(), pd);
                    final Class<?> type = pd.getPropertyType();
                    ftb.add(new AttributeDescriptor(Names.createLocalName(namespace, ":", pd.getName()),
                            type.isPrimitive() ? org.apache.sis.util.Numbers.primitiveToWrapper(type) : type, 0, 1,
                            Geometry.class.isAssignableFrom(type) ? crs : null));
                }
            } catch (IntrospectionException e) {
                throw new IllegalArgumentException(e);
            }
            featureType = ftb.buildFeatureType();
        }

        public FeatureId buildId(final Object bean) {
            final String id;
            try {
                id = String.valueOf(idAccessor.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return new FeatureId() {
                @Override
                public String getID() {
                    return id;
                }

                @Override
                public boolean matches(Object object) {
                    return object instanceof Feature && id.equals(((Feature) object).getIdentifier().getID());
                }
            };
        }
    }
}
