package fr.valdetia.rhomeo.api.result;

import javax.validation.constraints.NotNull;

public interface Index<T extends Number> {
    /**
     * Get the value of this index
     * 
     * @return the index value
     */
    T getValue();
    
    /**
     * Year the value belongs to.
     */
    int getYear();

    @NotNull
    IndexSpi getSpi();
}
