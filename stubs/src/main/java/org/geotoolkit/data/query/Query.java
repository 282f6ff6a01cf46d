/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.query;

import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * What to read of a feature type: filter, properties (null: all), CRS and count.
 */
public class Query {

    private final GenericName typeName;
    private final Filter filter;
    private final String[] propertyNames;
    private final CoordinateReferenceSystem crs;
    private final Integer maxFeatures;

    Query(GenericName typeName, Filter filter, String[] propertyNames, CoordinateReferenceSystem crs, Integer maxFeatures) {
        this.typeName = typeName;
        this.filter = filter;
        this.propertyNames = propertyNames;
        this.crs = crs;
        this.maxFeatures = maxFeatures;
    }

    public GenericName getTypeName() {
        return typeName;
    }

    public Filter getFilter() {
        return filter;
    }

    public String[] getPropertyNames() {
        return propertyNames;
    }

    public CoordinateReferenceSystem getCRS() {
        return crs;
    }

    public Integer getMaxFeatures() {
        return maxFeatures;
    }
}
