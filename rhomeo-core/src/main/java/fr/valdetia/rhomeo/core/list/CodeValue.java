package fr.valdetia.rhomeo.core.list;

/**
 * An entry of a code list: a code and its label. The display text starts with the code, so that
 * {@link fr.valdetia.rhomeo.core.RhomeoCore#CODE_PATTERN} reads it back.
 */
public interface CodeValue {

    /**
     * @return The code, a String or an Integer.
     */
    Object getCode();

    /**
     * @return The label.
     */
    String getValue();
}
