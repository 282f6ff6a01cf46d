/*
 * Row holder that pairs a key with named numeric values, each kept in its own observable JavaFX
 * property so views can bind to it. The property for an accessor is created the first time
 * setValue is called with it, and later calls update that same property. Equality and hashing
 * depend on the key only.
 */
package fr.valdetia.rhomeo.api.result;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class IndexMapper<C>{
    private final ObjectProperty<C> keyProperty = new SimpleObjectProperty<>();
    /**
     * Maps each accessor name to its value property; entries are added by setValue.
     */
    private final Map<String, ObjectProperty<Number>> map = new HashMap<>();

    public IndexMapper(C key) {
        this.keyProperty.set(key);
    }

    public C getKey() {
        return keyProperty.get();
    }

    public ReadOnlyObjectProperty<C> keyProperty() {
        return keyProperty;
    }

    /**
     * Returns null for an accessor that has never been set, so callers must call setValue before
     * binding to it.
     */
    public ReadOnlyObjectProperty valueProperty(String accessor) {
        return map.get(accessor);
    }

    public void setValue(String accessor, Number value) {
        // The property is created only once, so later updates reuse the same instance and existing
        // bindings keep receiving changes.
        if(valueProperty(accessor)==null) {
            map.put(accessor, new SimpleObjectProperty<>());
        }
        map.get(accessor).set(value);
    }

    /**
     * This and getValueAccessors return the map's live views rather than copies, so later changes
     * to the mapper show through them.
     */
    public Collection<ObjectProperty<Number>> getValues() {
        return map.values();
    }
    
    public Set<String> getValueAccessors() {
        return map.keySet();
    }

    /**
     * Identity rests on the key alone. Stored values are ignored.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        // A null key hashes as 0, which gives 97*3 = 291.
        hash = 97 * hash + Objects.hashCode(this.keyProperty.get());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IndexMapper<?> other = (IndexMapper<?>) obj;
        if (!Objects.equals(this.keyProperty.get(), other.keyProperty.get())) {
            return false;
        }
        return true;
    }
}
