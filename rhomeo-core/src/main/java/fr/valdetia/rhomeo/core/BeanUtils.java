package fr.valdetia.rhomeo.core;

import org.geotoolkit.data.bean.BeanFeature;
import org.geotoolkit.feature.type.FeatureType;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A collection of utility methods relative to Beans and Feature types.
 *
 */
public class BeanUtils {

    /**
     * Create a Feature type for given bean class, without mapping any specific
     * property field.
     *
     * @param beanClass Class with public zero-arguments constructor.
     * @return The feature type built from given bean class.
     */
    public static FeatureType createFeatureType(Class beanClass) {
        // Delegates to the default mapping, so the type uses the "no namespace" namespace, no CRS
        // and no identifier field.
        return BeanUtils.createMapping(beanClass).featureType;
    }

    /**
     * Create a Feature type by default mapping for given bean class, using "no namespace" as default namespace, without mapping.
     *
     * @see #createMapping(java.lang.Class, java.lang.String)
     * @param beanClass Class with public zero-arguments constructor.
     * @return The mapping built for given bean class.
     */
    public static BeanFeature.Mapping createMapping(Class beanClass) {
        return new Mapping(beanClass, "no namespace", null, null);
    }

    /**
     * Create a Feature type by default mapping for given bean class, using defined namespace, without creating a unique property identification.
     *
     * @param beanClass Class with public zero-arguments constructor.
     * @param namespace Namespace to create property names and default type name for given bean's property names.
     * @return The mapping built for given bean class.
     */
    public static BeanFeature.Mapping createMapping(Class beanClass, String namespace) {
        return new Mapping(beanClass, namespace, null, null);
    }

    /**
     * Only identifier building is overridden; both factory methods create this mapping with a null
     * CRS and a null identifier field.
     */
    private static class Mapping extends BeanFeature.Mapping {

        public Mapping(Class clazz, String namespace, CoordinateReferenceSystem crs, String idField) {
            super(clazz, namespace, crs, idField);
        }

        @Override
        public FeatureId buildId(Object bean) {
            // Without an id accessor, each call returns a new identifier with empty text that
            // matches no object, so beans never match each other by identifier.
            if (idAccessor == null) {
                return new FeatureId() {

                    @Override
                    public String getID() {
                        return "";
                    }

                    @Override
                    public boolean matches(Object object) {
                        return false;
                    }
                };
            } else {
                return super.buildId(bean);
            }
        }


    }
}
