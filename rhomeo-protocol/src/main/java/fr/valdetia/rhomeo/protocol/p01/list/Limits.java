/*
 * Lists the four kinds of boundary with the next horizon, with codes 0 to 3 from sharp to diffuse,
 * each code stored in a field beside its label.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Limite avec l'horizon suivant. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Limits implements CodeValue {
    NETTE(0,"Nette"),
    DISTINCTE(1,"Distincte"),
    GRADUELLE(2,"Graduelle"),
    DIFFUSE(3,"Diffuse");

    private final int code;
    private final String value;

    private Limits(int code, String value) {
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
        // Shows the code, then the label, for example "1 - Distincte".
        return code+" - "+value;
    }
}
