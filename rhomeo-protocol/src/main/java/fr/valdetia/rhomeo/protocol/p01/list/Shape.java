/*
 * Spot shapes coded 0 to 4, with 0 meaning no spots; the codes are given explicitly in the
 * declarations and never computed.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Forme des taches. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Shape implements CodeValue {
    AUCUN(0,"Aucun"),
    PONCTUELLES(1,"Ponctuelles"),
    DIFFUSES(2,"Diffuses"),
    NETTES(3,"Nettes"),
    CONCRETIONS(4,"Concrétions");

    private final int code;
    private final String value;

    private Shape(int code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Display form, e.g. CONCRETIONS gives "4 - Concrétions", with the accented label as
        // declared.
        return code+" - "+value;
    }
}
