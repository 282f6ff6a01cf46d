/*
 * Fixed code list of the two biogeographic zones used for dragonflies, pairing a short text code
 * with its French label; lookups by code go through the shared RhomeoCore helper and toString
 * shows code then label.
 */
package fr.valdetia.rhomeo.core.list;

import fr.valdetia.rhomeo.core.RhomeoCore;

/**
 * Zones biogéographiques des odonates, stored by code in the site's ODONATE field.
 */
public enum OdonateZoneBio implements CodeValue {
    /**
     * The short code, e.g. "med", is what the site's ODONATE field holds; the label is only for
     * display.
     */
    CONTINENTAL("cont", "Continentale"),
    MEDITERRANEEN("med", "Méditerranéenne");

    private final String code;
    private final String value;

    private OdonateZoneBio(String code, String value) {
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
    public static OdonateZoneBio getByCode(final String code) {
        return RhomeoCore.getByCode(OdonateZoneBio.class, code).orElse(null);
    }

    /**
     * Display form joins code and label, e.g. "cont - Continentale".
     */
    @Override
    public String toString() {
        return code + " - " + value;
    }
}
