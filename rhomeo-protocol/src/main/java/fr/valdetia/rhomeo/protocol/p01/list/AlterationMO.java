/*
 * Lists the four degrees of organic matter alteration, with codes 0 to 3 from none to saprique,
 * each code stored in a field beside its label.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Degré d'altération de la matière organique. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum AlterationMO implements CodeValue {
    AUCUN(0,"Aucun"),
    FIBRIQUE(1,"Fibrique"),
    MESIQUE(2,"Mésique"),
    SAPRIQUE(3,"Saprique");

    private final int code;
    private final String value;

    private AlterationMO(int code, String value) {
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
        // Shows the code, then the label, for example "2 - Mésique".
        return code+" - "+value;
    }
}
