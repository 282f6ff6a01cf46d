package fr.valdetia.rhomeo.api.data;

import fr.valdetia.rhomeo.api.IdentifiedObject;

import java.time.LocalDate;
import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Protocol are used to identify different types and origins of raw data.<br/>
 * Each protocol can be used to create and store a {@link Dataset}, which it identifies. 
 */
public interface Protocol extends IdentifiedObject, Comparable<Protocol> {

    /**
     * Returns the class representing the statements stored inside a dataset of this protocol.
     * This class must be an instance of {@code Statement},and cannot be null.
     * @return 
     */
    @NotNull
    public Class<? extends Statement> getDataType();

    /**
     * Get handled reference datatypes which are available to end user.
     * This {@code Set} cannot be null.
     * 
     * @return The collection of all {@code ReferenceDescription} handled by this protocol.
     */
    @NotNull
    public Set<ReferenceDescription> getReferenceTypes();

    /**
     * Tests if the given site is agreed (or allowed) to this protocol.
     * 
     * @param site The site to test.
     * @return True if this protocol is enabled on this site.
     */
    public boolean isCompatible(Site site);

    /**
     * Creates a tracking point relative to the given {@code Statement}.
     * By default, the tracking point is built from the given name and the year of the given date.
     *
     * @param name
     * @param statementDate
     * @return 
     */
    public default TrackingPoint createTrackingPoint(final String name, final LocalDate statementDate) {
        // Only the year of the date is kept, so every date within one year maps to the same point.
        // A null date throws NullPointerException.
        return new TrackingPoint(name, statementDate.getYear());
    }

    /**
     * Creates a tracking point for this protocol from the given name and year.
     *
     * @param name Name of the tracking point. It must match the relative field in the protocol {@code Statement}.
     * @param year Year of the tracking point. It must match the relative field in the protocol {@code Statement}.
     * @return 
     */
    public default TrackingPoint createTrackingPoint(final String name, final int year) {
        // With both default implementations, this gives the same point as the date factory for any
        // date within that year.
        return new TrackingPoint(name, year);
    }
}
