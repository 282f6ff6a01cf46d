package fr.valdetia.rhomeo.api.data;

import fr.valdetia.rhomeo.api.IdentifiedObject;

/**
 * Describes a kind of referential, giving the type of its entries.
 * @param <T> The class of referential to be used, and consequently the expected type for a data.
 */
public interface ReferenceDescription<T extends Reference> extends IdentifiedObject {
    
    /**
     * Get the class of datum corresponding to this reference description.
     * @return 
     * @see Reference
     */
    Class<T> getReferenceType();
}
