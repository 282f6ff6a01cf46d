/*
 * Four spot-size classes coded 0 to 3; the millimetre bounds live only in the labels, so nothing
 * here compares a measured size with them.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Taille des taches. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Size implements CodeValue {
    AUCUN(0,"Aucun"),
    FINES_MOINS_DE_5_MM(1,"Fines (moins de 5 mm)"),
    MOYENNES_5_A_15_MM(2,"Moyennes (5 à 15 mm)"),
    GROSSIERES_PLUS_DE_15_MM(3,"Grossières (plus de 15 mm)");

    private final int code;
    private final String value;

    private Size(int code, String value) {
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
        // Display form, e.g. MOYENNES_5_A_15_MM gives "2 - Moyennes (5 à 15 mm)".
        return code+" - "+value;
    }
}
