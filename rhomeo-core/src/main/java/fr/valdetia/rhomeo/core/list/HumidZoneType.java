/*
 * Fixed code list of the thirteen SDAGE wetland types, each constant pairing a text code with its
 * French label. Lookups by code go through the shared RhomeoCore helper, and toString gives the
 * code-first display text that lists show and the code pattern reads back.
 */
package fr.valdetia.rhomeo.core.list;

import fr.valdetia.rhomeo.core.RhomeoCore;

/**
 * Types de zones humides (typologie SDAGE), stored by code in the site's TYPE field.
 */
public enum HumidZoneType implements CodeValue {
    /**
     * Codes are the texts "1" to "13", not integers, so a lookup passes "10" rather than 10;
     * values() returns the constants in this order, 1 to 13.
     */
    GRANDS_ESTUAIRES("1", "Grands estuaires"),
    BAIES_ESTUAIRES("2", "Baies et estuaires moyens-plats"),
    MARAIS_LAGUNES("3", "Marais et lagunes côtiers"),
    MARAIS_SAUMATRES("4", "Marais saumâtres aménagés"),
    BORDURES_COURS_EAU("5", "Bordures de cours d'eau"),
    PLAINES_ALLUVIALES("6", "Plaines alluviales"),
    BAS_FONDS("7", "Zones humides de bas-fond en tête de bassin"),
    REGIONS_ETANGS("8", "Régions d'étangs"),
    BORDURES_PLANS_EAU("9", "Bordures de plans d'eau"),
    MARAIS_LANDES("10", "Marais et landes humides de plaines et plateaux"),
    ZONES_PONCTUELLES("11", "Zones humides ponctuelles"),
    MARAIS_AGRICOLES("12", "Marais aménagés dans un but agricole"),
    ZONES_ARTIFICIELLES("13", "Zones humides artificielles");

    private final String code;
    private final String value;

    private HumidZoneType(String code, String value) {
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
    public static HumidZoneType getByCode(final String code) {
        // Unwraps the Optional from the shared helper so callers test for null; an unknown code
        // such as "14" gives null.
        return RhomeoCore.getByCode(HumidZoneType.class, code).orElse(null);
    }

    /**
     * Display form joins code and label, e.g. "1 - Grands estuaires".
     */
    @Override
    public String toString() {
        return code + " - " + value;
    }
}
