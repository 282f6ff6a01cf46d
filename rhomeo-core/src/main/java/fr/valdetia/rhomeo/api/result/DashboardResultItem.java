/*
 * Mutable dashboard row holding one indicator value for a site and year, and whether that value
 * has been published. Identity is the site, indicator and year, so the value and publication state
 * can change without making two rows differ.
 */
package fr.valdetia.rhomeo.api.result;

import java.util.Objects;

/**
 * The value of an indicator for a site and a year, as listed on the dashboard. Two items are the
 * same when they have the same site, indicator and year.
 */
public class DashboardResultItem {

    private int year;
    private String site;
    private String indicator;
    private Double value;
    private boolean published;

    /**
     * Lets an item be built empty and then filled through its setters.
     */
    public DashboardResultItem() {
    }

    public DashboardResultItem(int year, String site, String indicator, Double value, boolean published) {
        this.year = year;
        this.site = site;
        this.indicator = indicator;
        this.value = value;
        this.published = published;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * Value and published are ignored, so in a set a second item for the same site, indicator and
     * year counts as a duplicate even if its value differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DashboardResultItem)) {
            return false;
        }
        final DashboardResultItem other = (DashboardResultItem) obj;
        return year == other.year && Objects.equals(site, other.site) && Objects.equals(indicator, other.indicator);
    }

    /**
     * Uses the same three fields as equals; changing year, site or indicator while the item sits
     * in a hash-based collection leaves it under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(year, site, indicator);
    }

    @Override
    public String toString() {
        return "DashboardResultItem{" + "year=" + year + ", site=" + site + ", indicator=" + indicator + ", value=" + value + ", published=" + published + '}';
    }
}
