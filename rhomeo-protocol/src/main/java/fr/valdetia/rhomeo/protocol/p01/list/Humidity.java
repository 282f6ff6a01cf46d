/*
 * Lists the five humidity states, with codes 0 to 4 from dry to saturated; I01 averages these
 * codes, so changing a code or a label changes its results.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * État d'humidité de l'horizon. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Humidity implements CodeValue {
    SEC(0,"Sec"),
    FRAIS(1,"Frais"),
    HUMIDE(2,"Humide"),
    TRES_HUMIDE(3,"Très humide"),
    SATURE(4,"Saturé");

    private final int code;
    private final String value;

    private Humidity(int code, String value) {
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
        // Shows the code, then the label, for example "4 - Saturé".
        return code+" - "+value;
    }
}
