/*
 * Lists the four compactness classes of a horizon, with codes 0 to 3 rising from loose to very
 * compact, each code stored in a field beside its label.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Compacité de l'horizon. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Compacity implements CodeValue {
    MEUBLE(0,"Meuble"),
    PEU_COMPACT(1,"Peu compact"),
    COMPACT(2,"Compact"),
    TRES_COMPACT(3,"Très compact");

    private final int code;
    private final String value;

    private Compacity(int code, String value) {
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
        // Shows the code, then the label, for example "1 - Peu compact".
        return code+" - "+value;
    }
}
