package fr.valdetia.rhomeo.api.data;

import fr.valdetia.rhomeo.api.Version;

import java.time.ZonedDateTime;
import java.util.HashMap;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

import javax.validation.constraints.NotNull;

import org.apache.sis.util.ArgumentChecks;

/**
 * Context of a data entry: the {@link Site} the data is attached to, the
 * {@link Protocol} used, a date, the reference versions and additional user
 * data.
 *
 */
public class DataContext {

    /**
     * Site and protocol are fixed at creation; the date and both maps are changed by the user
     * interface.
     */
    private final Site site;
    private final Protocol protocol;
    private final SimpleObjectProperty<ZonedDateTime> dateProperty;
    /**
     * Keyed by reference class, so the context holds at most one version per reference type.
     */
    private final ObservableMap<Class<Reference>, Version> references;
    /**
     * This field can be used to store temporary data supported by current
     * statement editor screen.
     */
    private final ObservableMap<String, Object> userData;

    /**
     * Creates a new {@linkplain DataContext} object. Context has {@code site} and {@code protocol}
     * as a required field. The others properties will be updated by corresponding UI controls.
     * @param site The site to attach this data {@linkplain Statement}.
     * @param protocol The {@linkplain Protocol} which will be used to defined wanted data
     */
    public DataContext(Site site, Protocol protocol) {
        ArgumentChecks.ensureNonNull("Input site", site);
        ArgumentChecks.ensureNonNull("Source protocol", protocol);
        this.site = site;
        this.protocol = protocol;
        // Defaults to the creation instant in the system default time zone.
        this.dateProperty = new SimpleObjectProperty<>(ZonedDateTime.now());
        // Backed by HashMap, so listeners see each put and remove, but key order is not defined.
        references = FXCollections.observableMap(new HashMap<>());
        userData = FXCollections.observableMap(new HashMap<>());
    }

    /**
     * The protocol attached to this data entry context. Cannot be null.
     *
     * @return The needed non-null value
     */
    @NotNull
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * The site attached to this data entry context. Cannot be null.
     *
     * @return The needed non-null value
     */
    @NotNull
    public Site getSite() {
        return site;
    }

    /**
     * The versions of the references used in this context, by reference type.
     *
     * @return The needed non-null value
     */
    @NotNull
    public ObservableMap<Class<Reference>, Version> getReferences() {
        return references;
    }

    /**
     * Additional data attached to this context by the user interface.
     *
     * @return The needed non-null value
     */
    @NotNull
    public ObservableMap<String, Object> getUserData() {
        return userData;
    }

    /**
     * The date of this context. Defaults to the creation time of the context.
     *
     * @return The context date
     */
    public ZonedDateTime getDate() {
        return dateProperty.get();
    }

    /**
     * No null check is made, so after setting null, getDate returns null.
     */
    public void setDate(ZonedDateTime date) {
        dateProperty.set(date);
    }

}
