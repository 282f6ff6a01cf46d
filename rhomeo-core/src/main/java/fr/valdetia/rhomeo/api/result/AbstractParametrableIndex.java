/*
 * Base for indexes whose value belongs to a base object of type B rather than to a year alone.
 * Subclasses supply the year, and the value, SPI, base and base class are fixed at construction.
 * Equality and hashing combine year, value, SPI and base. The base class is not part of either, so
 * two instances of the same concrete class are interchangeable in sets and maps when those four
 * fields match.
 */
package fr.valdetia.rhomeo.api.result;

import java.util.Objects;

/**
 *
 * @param <V> the value type
 * @param <B> the base class
 */
public abstract class AbstractParametrableIndex<V extends Number, B> implements Index<V>{

    protected final V value;
    protected final IndexSpi<V, B> indexSpi;
    protected final B base;
    /**
     * Gives callers the class of B at runtime, which the erased type parameter cannot provide.
     */
    protected final Class<B> baseClass;

    public AbstractParametrableIndex(V value, IndexSpi<V, B> indexSpi, B base, Class<B> baseClass) {
        this.value = value;
        this.indexSpi = indexSpi;
        this.base = base;
        this.baseClass = baseClass;
    }

    @Override
    public V getValue() {
        return value;
    }

    public B getBase() {
        return base;
    }

    public Class<B> getBaseClass() {
        return baseClass;
    }

    @Override
    public abstract int getYear();

    @Override
    public IndexSpi<V, B> getSpi() {
        return indexSpi;
    }

    @Override
    public int hashCode() {
        // Starts at 3 and folds in year, value, SPI and base with factor 83, so year 2020 alone
        // gives 83*3+2020 = 2269 before the value is mixed in. Null fields hash as 0 through
        // Objects.hashCode.
        int hash = 3;
        hash = 83 * hash + this.getYear();
        hash = 83 * hash + Objects.hashCode(this.value);
        hash = 83 * hash + Objects.hashCode(this.indexSpi);
        hash = 83 * hash + Objects.hashCode(this.base);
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
        // Uses an exact class match rather than instanceof, so instances of two different
        // subclasses never compare equal, even when their fields match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractParametrableIndex<V, B> other = (AbstractParametrableIndex<V, B>) obj;
        // The year comes from each subclass's getYear, so it is compared however that subclass
        // derives it.
        if (this.getYear() != other.getYear()) {
            return false;
        }
        if (!Objects.equals(this.value, other.value)) {
            return false;
        }
        if (!Objects.equals(this.indexSpi, other.indexSpi)) {
            return false;
        }
        if(!Objects.equals(this.base, other.base)) {
            return false;
        }
        return true;
    }
}
