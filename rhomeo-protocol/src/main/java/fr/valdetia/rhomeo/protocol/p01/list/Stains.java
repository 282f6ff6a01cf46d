/*
 * Four spot kinds coded 0 to 3, with 0 for none; the codes name kinds of spot rather than grades
 * of one scale.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Nature des taches. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Stains implements CodeValue {
    AUCUNE(0,"Aucune"),
    OXYDO_REDUCTION(1,"Oxydo-réduction"),
    REDUCTION(2,"Réduction"),
    MATIERE_ORGANIQUE(3,"Matière organique");

    private final int code;
    private final String value;

    private Stains(int code, String value) {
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
        // Display form, e.g. OXYDO_REDUCTION gives "1 - Oxydo-réduction".
        return code+" - "+value;
    }
}
