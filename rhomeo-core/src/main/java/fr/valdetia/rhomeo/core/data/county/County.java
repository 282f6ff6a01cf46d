/*
 * Department identified by its code: ordering, equality and hashing use the code only, and the
 * name is carried along for display.
 */
package fr.valdetia.rhomeo.core.data.county;

import java.util.Objects;

/**
 * A French department: its code and name.
 */
public class County implements Comparable<County> {

    private final String code;
    private final String name;

    public County(final String code, final String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(County o) {
        // Compares codes as strings, so a null code throws NullPointerException.
        return code.compareTo(o.code);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof County && Objects.equals(code, ((County) obj).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        // For example code 38 and name Isère give 38 - Isère.
        return code + " - " + name;
    }
}
