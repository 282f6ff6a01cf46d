/*
 * Fixed list of string codes; each constant reports the same code from getCode, getValue and
 * toString. Constant names don't spell their codes (FIF carries "6"), so match on getCode, not
 * name().
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

public enum Chroma implements CodeValue {
    FIR("1"),
    SEC("2"),
    THR("3"),
    FOU("4"),
    FIF("6"),
    SIX("8"),
    SEV("N"),
    EIG("10B"),
    NIN("10BG"),
    TEN("10G"),
    ELE("10GY"),
    TWE("10Y"),
    THI("5B"),
    FOR("5BG"),
    FIT("5G"),
    SIT("5GY"),
    SET("5PB");

    private final String code;

    private Chroma(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
