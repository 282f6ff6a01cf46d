/*
 * Vegetation types with a two-letter code and a label; the label, not the code, is what statements
 * are matched on, as I08 does when it drops AQUATIQUE statements.
 */
package fr.valdetia.rhomeo.protocol.p02.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Physionomie de la végétation du relevé. The statement holds the label; aquatic vegetation is
 * left out of the flora indices.
 */
public enum PhysionomyFlore implements CodeValue {
    PRAIRIE("PR", "Prairie"),
    MEGAPHORBIAIE("MG", "Mégaphorbiaie"),
    ROSELIERE("RO", "Roselière"),
    CARICAIE("CA", "Cariçaie"),
    TOURBIERE("TB", "Tourbière"),
    LANDE("LA", "Lande humide"),
    BOISEMENT("BO", "Boisement humide"),
    AQUATIQUE("AQ", "Aquatique");

    private final String code;
    private final String value;

    private PhysionomyFlore(String code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getValue() {
        // Changing a label changes which stored statements match it, for instance "Aquatique" for
        // the aquatic exclusion.
        return value;
    }

    @Override
    public String toString() {
        return code + " - " + value;
    }
}
