/*
 * Twelve habitat types whose codes are the strings "1" to "12"; the leading underscore in the
 * constant names is there because a Java identifier cannot start with a digit.
 */
package fr.valdetia.rhomeo.protocol.p06;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Odonata habitat types, as in HabitatAmp: the constant names are plain sequence numbers and the
 * statement holds the code. No code starts with 0, since the statement strips leading zeros.
 */
public enum Habitat implements CodeValue {
    _1("1", "Sources et suintements"),
    _2("2", "Ruisselets et ruisseaux"),
    _3("3", "Rivières"),
    _4("4", "Fleuves et grands cours d'eau"),
    _5("5", "Fossés et canaux"),
    _6("6", "Mares"),
    _7("7", "Étangs"),
    _8("8", "Lacs et retenues"),
    _9("9", "Tourbières et marais tourbeux"),
    _10("10", "Prairies et marais inondables"),
    _11("11", "Roselières"),
    _12("12", "Gravières et plans d'eau artificiels");

    private final String code;
    private final String value;

    private Habitat(String code, String value) {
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

    @Override
    public String toString() {
        // Display form, e.g. _6 gives "6 - Mares".
        return code + " - " + value;
    }
}
