/*
 * Five-step scale of root abundance coded 0 to 4, from none to very many, each constant keeping
 * the code and label given to its constructor unchanged.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Abondance des racines. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Roots implements CodeValue {
    AUCUNE(0,"Aucune"),
    RARES(1,"Rares"),
    PEU_NOMBREUSES(2,"Peu nombreuses"),
    NOMBREUSES(3,"Nombreuses"),
    TRES_NOMBREUSES(4,"Très nombreuses");

    private final int code;
    private final String value;

    private Roots(int code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public Integer getCode() {
        // The int field is boxed to Integer to match the CodeValue signature.
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Display form, e.g. PEU_NOMBREUSES gives "2 - Peu nombreuses".
        return code+" - "+value;
    }
}
