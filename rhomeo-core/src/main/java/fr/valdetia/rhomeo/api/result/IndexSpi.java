/*
 * Describes one kind of index and creates it: it reports the index's unit and indicator, builds an
 * Index from a value and a base of type B, and orders SPIs by their indicator.
 */
package fr.valdetia.rhomeo.api.result;

import fr.valdetia.rhomeo.api.IdentifiedObject;
import fr.valdetia.rhomeo.api.process.Indicator;

import javax.measure.unit.Unit;
import javax.validation.constraints.NotNull;

public interface IndexSpi<V extends Number, B> extends IdentifiedObject, Comparable<IndexSpi>{
    @NotNull
    Unit<?> getUnit();

    @NotNull
    Indicator getIndicator();

    @NotNull
    Index<V> createIndex(V value, B base);

    default boolean isPrimary() {
        // Primary when this SPI's name equals the indicator's default index name.
        return getName().equals(getIndicator().getDefaultIndex());
    }
    
    @Override
    default int compareTo(IndexSpi o) {
        // A null argument sorts after this SPI. SPIs sharing the same indicator instance compare
        // as 0, a null indicator on this side sorts last, and otherwise the indicators' own
        // ordering decides.
        if(o == null) {
            return -1;
        }
        return getIndicator() == o.getIndicator()
                ? 0
                : getIndicator() == null
                    ? 1
                    : getIndicator().compareTo(o.getIndicator());
    }
}
