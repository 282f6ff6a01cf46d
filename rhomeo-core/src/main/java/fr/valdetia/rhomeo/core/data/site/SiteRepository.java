/*
 * Contract for keeping the monitoring sites keyed by their name: single lookups, observable lists
 * of sites and of sorted names, creation, update, rename through the old name, and deletion. As an
 * AutoCloseable, an implementation is meant to be closed by whoever holds it once done.
 */
package fr.valdetia.rhomeo.core.data.site;

import fr.valdetia.rhomeo.api.data.Site;

import javafx.collections.ObservableList;

/**
 * Storage of the monitoring sites, each identified by its name.
 */
public interface SiteRepository extends AutoCloseable {

    /**
     * @return The site of the given name, null when none.
     */
    Site findOne(String name);

    void create(Site site) throws DuplicatedKeyException;

    ObservableList<Site> findAll();

    /**
     * @return The sorted names of all sites.
     */
    ObservableList<String> findNames();

    void update(Site site);

    /**
     * Updates the site stored under the old name, which may differ from the site's name.
     */
    void update(Site site, String oldName) throws DuplicatedKeyException;

    void delete(String name);
}
