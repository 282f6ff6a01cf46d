/*
 * Key-to-text settings store, where every value is read and written as a string.
 */
package fr.valdetia.rhomeo.api.preferences;

/**
 * A set of user settings, each one read and written by its key.
 *
 * @param <K> Type of the keys.
 */
public interface PreferenceGroup<K> {

    String getPreference(K key);

    void setPreference(K key, String value);
}
