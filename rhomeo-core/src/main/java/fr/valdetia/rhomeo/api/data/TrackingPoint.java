/*
 * Value object for an observation place in a given year, with a mutable remark that identity
 * ignores; the year's first and last days are derived on demand as LocalDate values.
 */
package fr.valdetia.rhomeo.api.data;

import java.time.LocalDate;
import java.util.Objects;

/**
 * A place of observation during one year. Two points are the same when they have the same name
 * and year, whatever their remarks.
 */
public class TrackingPoint {

    private final String name;
    private final int year;
    private String remarks;

    public TrackingPoint(final String name, final int year) {
        this.name = name;
        this.year = year;
    }

    public String getName() {
        return name;
    }

    public int getYear() {
        return year;
    }

    /**
     * @return The first day of the point's year.
     */
    public LocalDate getYearStart() {
        return LocalDate.of(year, 1, 1);
    }

    /**
     * @return The last day of the point's year.
     */
    public LocalDate getYearEnd() {
        return LocalDate.of(year, 12, 31);
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Remarks are left out, so a point whose remarks changed still matches itself in a set or map;
     * a null name is handled by Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrackingPoint && year == ((TrackingPoint) obj).year
                && Objects.equals(name, ((TrackingPoint) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, year);
    }

    @Override
    public String toString() {
        // For example a point named Etang in 2019 prints as Etang (2019).
        return name + " (" + year + ")";
    }
}
