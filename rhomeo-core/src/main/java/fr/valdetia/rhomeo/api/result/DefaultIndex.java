/*
 * Immutable index for a single year: it holds a value, the SPI that produced it, and the year,
 * which serves as the Integer base expected by IndexSpi<V, Integer>. Equality requires the same
 * concrete class, year, value and SPI, and hashing mixes those same three fields.
 */
package fr.valdetia.rhomeo.api.result;

import java.util.Objects;

public class DefaultIndex<V extends Number> implements Index<V> {
    
    private final V value;
    private final int year;
    private final IndexSpi indexSpi;

    public DefaultIndex(V value, IndexSpi<V, Integer> indexSpi, int year) {
        this.value = value;
        this.indexSpi = indexSpi;
        this.year = year;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public IndexSpi<V, Integer> getSpi() {
        return indexSpi;
    }

    @Override
    public int hashCode() {
        // Starts at 3 with factor 83, so year 2015 alone gives 83*3+2015 = 2264 before the value
        // and SPI are mixed in.
        int hash = 3;
        hash = 83 * hash + this.year;
        hash = 83 * hash + Objects.hashCode(this.value);
        hash = 83 * hash + Objects.hashCode(this.indexSpi);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class check means a subclass instance never equals a plain DefaultIndex.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DefaultIndex<?> other = (DefaultIndex<?>) obj;
        if (this.year != other.year) {
            return false;
        }
        if (!Objects.equals(this.value, other.value)) {
            return false;
        }
        return Objects.equals(this.indexSpi, other.indexSpi);
    }
}
