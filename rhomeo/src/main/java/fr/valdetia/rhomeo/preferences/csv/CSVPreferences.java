/*
 * Reads and writes the CSV settings as string entries of one user preferences node, keyed by enum
 * constant name.
 */
package fr.valdetia.rhomeo.preferences.csv;

import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;

import java.util.prefs.Preferences;

import org.springframework.stereotype.Component;

/**
 * Charset and separator of the CSV files of statements, persisting between runs in the user
 * preferences. Defaults: UTF-8 and ";".
 */
@Component
public class CSVPreferences implements PreferenceGroup<CSVKey> {

    public static final CSVKey CHARSET_KEY = CSVKey.CHARSET;
    public static final CSVKey SEPARATOR_KEY = CSVKey.SEPARATOR;

    private static final Preferences NODE = Preferences.userNodeForPackage(CSVPreferences.class);

    @Override
    public String getPreference(final CSVKey key) {
        // Any key other than the charset key falls back to the separator default.
        return NODE.get(key.name(), key == CHARSET_KEY ? "UTF-8" : ";");
    }

    @Override
    public void setPreference(final CSVKey key, final String value) {
        // Stores the value as given, with no check of the charset name or the separator.
        NODE.put(key.name(), value);
    }
}
