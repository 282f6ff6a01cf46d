/*
 * Mutable site whose identity is its whole content: equality compares the name, the remarks, every
 * text attribute and the exact geometry. Ordering and hashing use the name and a few fields only.
 * Name and remarks come from EditableIdentifiedObject, and the other fields live here behind plain
 * getters and setters.
 */
package fr.valdetia.rhomeo.core.data.site;

import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.EditableIdentifiedObject;
import fr.valdetia.rhomeo.api.data.Site;

import java.util.Objects;

/**
 * Editable site. Two sites are equal when all their values are, an empty text being no text.
 */
public class SiteImpl extends EditableIdentifiedObject implements Site {

    private MultiPolygon geometry;
    private String countyCode;
    private String referent;
    private String organization;
    private String zoneType;
    private String travaux;
    private String odonateType;
    private String orthoptereType;
    private String travText;

    /**
     * Only the geometry is set here; every other field stays null until its setter is called.
     */
    public SiteImpl(final MultiPolygon geometry) {
        this.geometry = geometry;
    }

    @Override
    public MultiPolygon getGeometry() {
        return geometry;
    }

    public void setGeometry(MultiPolygon geometry) {
        this.geometry = geometry;
    }

    @Override
    public String getCountyCode() {
        return countyCode;
    }

    public void setCountyCode(String countyCode) {
        this.countyCode = countyCode;
    }

    @Override
    public String getReferent() {
        return referent;
    }

    public void setReferent(String referent) {
        this.referent = referent;
    }

    @Override
    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public String getZoneType() {
        return zoneType;
    }

    public void setZoneType(String zoneType) {
        this.zoneType = zoneType;
    }

    @Override
    public String getTravaux() {
        return travaux;
    }

    public void setTravaux(String travaux) {
        this.travaux = travaux;
    }

    @Override
    public String getOdonateType() {
        return odonateType;
    }

    public void setOdonateType(String odonateType) {
        this.odonateType = odonateType;
    }

    @Override
    public String getOrthoptereType() {
        return orthoptereType;
    }

    public void setOrthoptereType(String orthoptereType) {
        this.orthoptereType = orthoptereType;
    }

    @Override
    public String getTravText() {
        return travText;
    }

    public void setTravText(String travText) {
        this.travText = travText;
    }

    @Override
    public int compareTo(Site o) {
        // Orders by name with null names first, and compares against any Site, not only SiteImpl.
        return Objects.compare(getName(), o.getName(), java.util.Comparator.nullsFirst(String::compareTo));
    }

    @Override
    public boolean equals(Object obj) {
        // Only another SiteImpl can be equal, even if some other Site holds the same values.
        if (!(obj instanceof SiteImpl)) {
            return false;
        }
        final SiteImpl o = (SiteImpl) obj;
        // Geometry uses equalsExact, which needs the same coordinates in the same order, so a ring
        // that starts at another vertex makes two sites differ; two null geometries are equal.
        return same(getName(), o.getName()) && same(getRemarks(), o.getRemarks())
                && same(countyCode, o.countyCode) && same(referent, o.referent)
                && same(organization, o.organization) && same(zoneType, o.zoneType)
                && same(travaux, o.travaux) && same(odonateType, o.odonateType)
                && same(orthoptereType, o.orthoptereType) && same(travText, o.travText)
                && (geometry == null ? o.geometry == null : o.geometry != null && geometry.equalsExact(o.geometry));
    }

    /**
     * An empty text is no text: the shapefile gives back "" for a value the form leaves null.
     */
    private static boolean same(final String a, final String b) {
        // Maps null to empty before comparing, so null and "" match but " " and "" do not.
        return Objects.equals(a == null ? "" : a, b == null ? "" : b);
    }

    @Override
    public int hashCode() {
        // Hashes only the name, county code and zone type, all of which equals also compares;
        // changing them while the site is in a hash-based collection strands it.
        return Objects.hash(getName(), countyCode, zoneType);
    }

    @Override
    public String toString() {
        return getName();
    }
}
