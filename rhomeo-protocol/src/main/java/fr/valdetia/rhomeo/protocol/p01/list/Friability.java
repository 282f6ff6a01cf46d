/*
 * Lists the four friability classes of a horizon, with codes 0 to 3 going from very friable to not
 * friable, each code stored in a field beside its label.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Friabilité de l'horizon. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Friability implements CodeValue {
    TRES_FRIABLE(0,"Très friable"),
    FRIABLE(1,"Friable"),
    PEU_FRIABLE(2,"Peu friable"),
    NON_FRIABLE(3,"Non friable");

    private final int code;
    private final String value;

    private Friability(int code, String value) {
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
        // Shows the code, then the label, for example "0 - Très friable".
        return code+" - "+value;
    }
}
