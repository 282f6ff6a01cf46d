package fr.valdetia.rhomeo.api;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Interface for all named objects of Rhomeo Data any other object which can be
 * identified by the user.
 *
 */
public interface IdentifiedObject {

    /**
     * Mandatory designator.
     *
     * @return The object name
     */
    @NotBlank
    String getName();

    /**
     * The alias is used to change name without modifying entity key.
     *
     * @return The alias object
     */
    @NotNull
    Collection<String> getAlias();

    /**
     * Optional human readable description.
     *
     * @return The user description
     */
    String getRemarks();

    /**
     * Convenient function to get a title for the object. Default business logic
     * is to use first alias in list or name if alias list is empty.
     *
     * @return The first alias, or the name if there is no alias
     */
    public default String getTitle() {
        // Both calls must see the same collection; an implementation that builds a new collection
        // on every call is still read consistently here.
        if (getAlias().isEmpty()) {
            return getName();
        }
        // The first alias is the first in the collection's iteration order, so an unordered
        // collection gives no fixed title.
        return getAlias().iterator().next();
    }
}
