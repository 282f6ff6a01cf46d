/*
 * Lists the six spot abundance classes, each pairing a code from 0 to 5 with its label; the code
 * is stored in a field, so it does not change if the constants are reordered.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Abondance des taches. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Abundance implements CodeValue {
    AUCUN(0,"Aucun"),
    MOINS_DE_2(1,"Moins de 2 %"),
    _2_A_5(2,"2 à 5 %"),
    _5_A_15(3,"5 à 15 %"),
    _15_A_40(4,"15 à 40 %"),
    PLUS_DE_40(5,"Plus de 40 %");

    private final int code;
    private final String value;

    private Abundance(int code, String value) {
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
        // Shows the code, then the label, for example "2 - 2 à 5 %".
        return code+" - "+value;
    }
}
