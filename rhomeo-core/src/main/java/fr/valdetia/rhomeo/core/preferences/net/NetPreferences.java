/*
 * Stores network settings, such as the WFS address, in a static preferences node named net that
 * all instances share and that is kept between runs; unlike the INSPIRE settings, an unset entry
 * reads back as null.
 */
package fr.valdetia.rhomeo.core.preferences.net;

import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;

import java.util.prefs.Preferences;

import org.springframework.stereotype.Component;

/**
 * Network settings, persisting between runs in the user preferences. No address is set by
 * default.
 */
@Component
public class NetPreferences implements PreferenceGroup<String> {

    /**
     * Address of the WFS server of the geographic referentials.
     */
    public static final String WFS_URL = "wfs.url";

    private static final Preferences NODE = Preferences.userNodeForPackage(NetPreferences.class).node("net");

    @Override
    public String getPreference(final String key) {
        return NODE.get(key, null);
    }

    @Override
    public void setPreference(final String key, final String value) {
        // null removes the entry rather than storing it, as Preferences.put rejects null, so a
        // later get returns null again.
        if (value == null) {
            NODE.remove(key);
        } else {
            NODE.put(key, value);
        }
    }
}
