/*
 * Fixed list of clarity codes, kept as strings so that "2.5" fits beside whole numbers; getCode,
 * getValue and toString all return that same string.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

public enum Clarity implements CodeValue {
    FIR("2"),
    SEC("2.5"),
    THI("3"),
    FOU("4"),
    FIF("5"),
    SIX("6"),
    SEV("7"),
    EIG("8");

    private final String code;

    private Clarity(String code) {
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
