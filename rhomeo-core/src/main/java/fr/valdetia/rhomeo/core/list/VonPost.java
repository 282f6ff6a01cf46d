/*
 * Fixed code list of the eleven von Post peat decomposition degrees, H0 to H10, each pairing its
 * code with a French label that itself starts with the code. Lookups by code use the shared
 * RhomeoCore helper, and toString joins code and label.
 */
package fr.valdetia.rhomeo.core.list;

import fr.valdetia.rhomeo.core.RhomeoCore;

/**
 * Degrés de décomposition de la tourbe (échelle de von Post), accepted by their label ("H0 : Pas d'estimation" when not estimated).
 */
public enum VonPost implements CodeValue {
    /**
     * H0 records that no estimate was made rather than a degree, so the degrees proper run from H1
     * to H10; since every label starts with its code, getValue alone already names the degree.
     */
    H0("H0", "H0 : Pas d'estimation"),
    H1("H1", "H1 : Tourbe non décomposée"),
    H2("H2", "H2 : Tourbe quasiment non décomposée"),
    H3("H3", "H3 : Tourbe très faiblement décomposée"),
    H4("H4", "H4 : Tourbe faiblement décomposée"),
    H5("H5", "H5 : Tourbe modérément décomposée"),
    H6("H6", "H6 : Tourbe assez bien décomposée"),
    H7("H7", "H7 : Tourbe bien décomposée"),
    H8("H8", "H8 : Tourbe très bien décomposée"),
    H9("H9", "H9 : Tourbe presque entièrement décomposée"),
    H10("H10", "H10 : Tourbe entièrement décomposée");

    private final String code;
    private final String value;

    private VonPost(String code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * @return The constant of the given code, null when none.
     */
    public static VonPost getByCode(final String code) {
        return RhomeoCore.getByCode(VonPost.class, code).orElse(null);
    }

    /**
     * Display form joins code and label, e.g. "H1 - H1 : Tourbe non décomposée".
     */
    @Override
    public String toString() {
        // The code shows twice because the label also starts with it: H10 gives "H10 - H10 :
        // Tourbe entièrement décomposée".
        return code + " - " + value;
    }
}
