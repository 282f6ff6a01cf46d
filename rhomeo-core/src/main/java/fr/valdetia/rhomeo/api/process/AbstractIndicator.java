/*
 * Shared base for indicators that fixes the name and remarks at construction and derives alias,
 * ordering and display from the name.
 */
package fr.valdetia.rhomeo.api.process;

import fr.valdetia.rhomeo.core.list.HumidZoneType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base of the indicators: a name, remarks, and every humid zone type by default.
 */
public abstract class AbstractIndicator implements Indicator {

    private final String name;
    private final String remarks;

    protected AbstractIndicator(final String name, final String remarks) {
        this.name = name;
        this.remarks = remarks;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton(name);
    }

    @Override
    public String getRemarks() {
        return remarks;
    }

    /**
     * Builds a new set from every HumidZoneType at each call, so an indicator fits all zone types
     * unless a subclass overrides this.
     */
    @Override
    public Set<String> getZoneTypeCodes() {
        return Stream.of(HumidZoneType.values()).map(HumidZoneType::getCode).collect(Collectors.toSet());
    }

    /**
     * Orders by name alone, so a null name throws NullPointerException.
     */
    @Override
    public int compareTo(Indicator o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        return getName();
    }
}
