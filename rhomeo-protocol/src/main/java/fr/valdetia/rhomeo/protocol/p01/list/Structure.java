/*
 * Fixed list of structure types pairing an integer code with a French label. getCode boxes the
 * code to an Integer, getValue gives the label, and toString joins both, e.g. MASS prints "4 -
 * Massive".
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

public enum Structure implements CodeValue {
    NON(0,"Aucun"),
    PART(1,"Particulière"),
    GRUM(2,"Grumeleuse"),
    GREN(3,"Grenue"),
    MASS(4,"Massive"),
    LAMM(5,"Lammelaire"),
    PRIS(6,"Prismatique"),
    COLO(7,"En colonne"),
    POLY(8,"Polyédrique"),
    BLOC(9,"Blocs cubiques"),
    FUSE(10,"En fuseaux"),
    FIBR(11,"Fibreuse"),
    FEUI(12,"Feuilletée"),
    LITH(13,"Lithologique");

    /**
     * Codes are given explicitly; they match declaration order today, but reordering the constants
     * leaves them unchanged.
     */
    private final int code;
    private final String value;

    private Structure(int code, String value) {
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
        return code+" - "+value;
    }

}
