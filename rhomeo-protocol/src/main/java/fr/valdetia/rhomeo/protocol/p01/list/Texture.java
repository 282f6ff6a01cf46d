/*
 * Eight horizon textures coded 0 to 7, going from sandy through silty to clayey mixes and ending
 * with organic; each code is given explicitly and matches the declaration order.
 */
package fr.valdetia.rhomeo.protocol.p01.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Texture de l'horizon. As in Structure, getCode returns the integer code and getValue the label, which is what
 * the statement holds.
 */
public enum Texture implements CodeValue {
    SABLEUSE(0,"Sableuse"),
    SABLO_LIMONEUSE(1,"Sablo-limoneuse"),
    LIMONO_SABLEUSE(2,"Limono-sableuse"),
    LIMONEUSE(3,"Limoneuse"),
    LIMONO_ARGILEUSE(4,"Limono-argileuse"),
    ARGILO_LIMONEUSE(5,"Argilo-limoneuse"),
    ARGILEUSE(6,"Argileuse"),
    ORGANIQUE(7,"Organique");

    private final int code;
    private final String value;

    private Texture(int code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Display form, e.g. ARGILO_LIMONEUSE gives "5 - Argilo-limoneuse".
        return code+" - "+value;
    }
}
