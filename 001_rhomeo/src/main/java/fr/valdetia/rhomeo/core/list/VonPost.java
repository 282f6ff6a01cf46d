package fr.valdetia.rhomeo.core.list;

import fr.valdetia.rhomeo.core.RhomeoCore;

/**
 * Degrés de décomposition de la tourbe (échelle de von Post), accepted by their label.
 */
public enum VonPost implements CodeValue {
    H1("1", "H1"),
    H2("2", "H2"),
    H3("3", "H3"),
    H4("4", "H4"),
    H5("5", "H5"),
    H6("6", "H6"),
    H7("7", "H7"),
    H8("8", "H8"),
    H9("9", "H9"),
    H10("10", "H10");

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
     * Display form joins code and label, e.g. "1 - H1".
     */
    @Override
    public String toString() {
        return code + " - " + value;
    }
}
