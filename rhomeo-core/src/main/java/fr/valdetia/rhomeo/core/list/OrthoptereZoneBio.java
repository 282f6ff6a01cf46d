/*
 * Fixed code list of the orthoptera zones and habitats, each pairing a text code with its French
 * label, plus an explicit non-applicable entry. Lookups by code go through the shared RhomeoCore
 * helper, and toString puts the code first.
 */
package fr.valdetia.rhomeo.core.list;

import fr.valdetia.rhomeo.core.RhomeoCore;

/**
 * Zones biogéographiques et milieux des orthoptères, stored by code in the site's ORTHOPTERE field.
 */
public enum OrthoptereZoneBio implements CodeValue {
    /**
     * Each code joins a zone and a habitat, e.g. "med1_ml" for Méditerranéen 1 with marais
     * littoral; NON_APPLICABLE ("na") gives an explicit value when none applies.
     */
    MED1_MARAIS_LITTORAL("med1_ml", "Méditerranéen 1 - marais littoral"),
    MED1_MARAIS_ALLUVIAL("med1_ma", "Méditerranéen 1 - marais alluvial"),
    MED2_MARAIS_ALLUVIAL("med2_ma", "Méditerranéen 2 - marais alluvial"),
    MED2_TOURBIERE("med2_tb", "Méditerranéen 2 - tourbière"),
    ALPIN_MARAIS_ALLUVIAL("alpin_ma", "Alpin - marais alluvial"),
    ALPIN_TOURBIERE("alpin_tb", "Alpin - tourbière"),
    NON_APPLICABLE("na", "Non applicable");

    private final String code;
    private final String value;

    private OrthoptereZoneBio(String code, String value) {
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
    public static OrthoptereZoneBio getByCode(final String code) {
        return RhomeoCore.getByCode(OrthoptereZoneBio.class, code).orElse(null);
    }

    /**
     * Display form joins code and label, e.g. "med1_ml - Méditerranéen 1 - marais littoral".
     */
    @Override
    public String toString() {
        // Labels already contain " - ", so the display text holds two separators, and the code is
        // the part before the first one.
        return code + " - " + value;
    }
}
