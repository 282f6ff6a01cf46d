/*
 * A checked exception, so callers must catch or declare it wherever a key clash may occur.
 */
package fr.valdetia.rhomeo.core.data.site;

/**
 * Thrown when an object would take a key already in use.
 */
public class DuplicatedKeyException extends Exception {

    public DuplicatedKeyException() {
        super();
    }

    public DuplicatedKeyException(String message) {
        super(message);
    }
}
