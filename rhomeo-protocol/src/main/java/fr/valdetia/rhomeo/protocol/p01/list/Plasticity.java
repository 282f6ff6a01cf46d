/*
 * Lists the four plasticity classes of a horizon, with codes 0 to 3 rising from not plastic to
 * very plastic, each code stored in a field beside its label.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Plasticité de l'horizon. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Plasticity implements CodeValue {
    NON_PLASTIQUE(0,"Non plastique"),
    PEU_PLASTIQUE(1,"Peu plastique"),
    PLASTIQUE(2,"Plastique"),
    TRES_PLASTIQUE(3,"Très plastique");

    private final int code;
    private final String value;

    private Plasticity(int code, String value) {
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
        // Shows the code, then the label, for example "2 - Plastique".
        return code+" - "+value;
    }
}
