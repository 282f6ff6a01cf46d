package fr.valdetia.rhomeo.core.data.site;

import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.EditableIdentifiedObject;
import fr.valdetia.rhomeo.api.data.Site;

import java.util.Objects;

/**
 * Editable site. Two sites are equal when all their values are.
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
        return Objects.compare(getName(), o.getName(), java.util.Comparator.nullsFirst(String::compareTo));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SiteImpl)) {
            return false;
        }
        final SiteImpl o = (SiteImpl) obj;
        return Objects.equals(getName(), o.getName()) && Objects.equals(getRemarks(), o.getRemarks())
                && Objects.equals(countyCode, o.countyCode) && Objects.equals(referent, o.referent)
                && Objects.equals(organization, o.organization) && Objects.equals(zoneType, o.zoneType)
                && Objects.equals(travaux, o.travaux) && Objects.equals(odonateType, o.odonateType)
                && Objects.equals(orthoptereType, o.orthoptereType) && Objects.equals(travText, o.travText)
                && (geometry == null ? o.geometry == null : o.geometry != null && geometry.equalsExact(o.geometry));
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), countyCode, zoneType);
    }

    @Override
    public String toString() {
        return getName();
    }
}
