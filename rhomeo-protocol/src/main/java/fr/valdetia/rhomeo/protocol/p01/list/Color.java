/*
 * Fixed list of colour codes where getCode returns the constant name, e.g. "_2_5YR", while
 * getValue and toString return "2.5YR"; the underscores exist because Java identifiers can't start
 * with a digit or hold a dot.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

public enum Color implements CodeValue {
    GLEY1("GLEY1"),
    GLEY2("GLEY2"),
    _10R("10R"),
    _2_5YR("2.5YR"),
    _5YR("5YR"),
    _7_5YR("7.5YR"),
    _10YR("10YR"),
    _2_5Y("2.5Y"),
    _5Y("5Y");

    private final String value;

    private Color(String value) {
        this.value = value;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
