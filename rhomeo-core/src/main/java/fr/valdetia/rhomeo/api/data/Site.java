package fr.valdetia.rhomeo.api.data;

import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.IdentifiedObject;

import javax.validation.constraints.NotNull;

/**
 * This class identifies a single monitoring site.
 */
public interface Site extends IdentifiedObject, Comparable<Site> {

    /**
     * Get footprint and location of the site.
     * 
     * @return A footprint, never null.
     */
    @NotNull
    public MultiPolygon getGeometry();

    /**
     * Descriptive attributes of the site. Unlike the geometry, none is declared non-null.
     */
    public String getCountyCode();

    public String getReferent();

    public String getOrganization();

    public String getZoneType();

    public String getTravaux();

    public String getOdonateType();

    public String getOrthoptereType();

    public String getTravText();
}
