/*
 * Fixed scale of coarse-element classes whose codes run 0 to 4 in declaration order, with 0
 * meaning none; getCode and getValue just return the two constructor arguments.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Éléments grossiers. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum RawElements implements CodeValue {
    AUCUN(0,"Aucun"),
    GRAVIERS(1,"Graviers"),
    CAILLOUX(2,"Cailloux"),
    PIERRES(3,"Pierres"),
    BLOCS(4,"Blocs");

    private final int code;
    private final String value;

    private RawElements(int code, String value) {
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
        // Display form joins code and label, so PIERRES shows as "3 - Pierres".
        return code+" - "+value;
    }
}
