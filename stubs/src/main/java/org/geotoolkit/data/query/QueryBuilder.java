/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.query;

import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * Builds queries.
 */
public class QueryBuilder {

    private final GenericName typeName;
    private Filter filter = Filter.INCLUDE;
    private String[] properties;
    private CoordinateReferenceSystem crs;
    private Integer maxFeatures;

    public QueryBuilder(final GenericName typeName) {
        this.typeName = typeName;
    }

    public void setFilter(final Filter filter) {
        this.filter = filter;
    }

    public void setProperties(final String[] properties) {
        this.properties = properties;
    }

    public void setCRS(final CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public void setMaxFeatures(final Integer maxFeatures) {
        this.maxFeatures = maxFeatures;
    }

    public Query buildQuery() {
        return new Query(typeName, filter, properties, crs, maxFeatures);
    }

    public static Query all(final GenericName name) {
        return new QueryBuilder(name).buildQuery();
    }

    public static Query filtered(final GenericName name, final Filter filter) {
        final QueryBuilder qb = new QueryBuilder(name);
        qb.setFilter(filter);
        return qb.buildQuery();
    }

    public static Query reprojected(final GenericName name, final CoordinateReferenceSystem crs) {
        final QueryBuilder qb = new QueryBuilder(name);
        qb.setCRS(crs);
        return qb.buildQuery();
    }
}
