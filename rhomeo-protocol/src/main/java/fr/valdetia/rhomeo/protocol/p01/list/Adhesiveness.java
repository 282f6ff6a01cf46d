/*
 * Lists the four adhesiveness classes of a horizon, with codes 0 to 3 rising from not sticky to
 * very sticky, each stored in a field beside its label.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Adhésivité de l'horizon. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Adhesiveness implements CodeValue {
    NON_COLLANT(0,"Non collant"),
    PEU_COLLANT(1,"Peu collant"),
    COLLANT(2,"Collant"),
    TRES_COLLANT(3,"Très collant");

    private final int code;
    private final String value;

    private Adhesiveness(int code, String value) {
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
        // Shows the code, then the label, for example "3 - Très collant".
        return code+" - "+value;
    }
}
