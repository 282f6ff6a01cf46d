/*
 * Wraps the text of one INSPIRE entry name; only classes of this package can create one, through
 * the package-visible constructor.
 */
package fr.valdetia.rhomeo.core.preferences.net;

/**
 * Key of an INSPIRE setting.
 */
public final class InspireKey {

    private final String key;

    InspireKey(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
