/*
 * Hands out FTPAccess views over one child preferences node per access point, all below a
 * package-level root node that persists between runs. getPreference and setPreference reach the
 * same entries through a slash-separated path, so a generic preference editor and FTPAccess see
 * the same values.
 */
package fr.valdetia.rhomeo.core.preferences.ftp;

import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;

import java.util.prefs.Preferences;

import org.springframework.stereotype.Component;

/**
 * The FTP access points of the application. Their settings persist between runs in the user
 * preferences; no address is set by default.
 */
@Component
public class FTPPreferences implements PreferenceGroup<String> {

    /**
     * The access points.
     */
    public static enum ACCESS_POINTS {
        /**
         * The constant's name, e.g. "CALCULETTE", is the child node name, so renaming it leaves
         * the stored settings under the old node.
         */
        CALCULETTE("Calculette : référentiels et publication des résultats");

        private final String title;

        private ACCESS_POINTS(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Package-visible and static, so every instance and every FTPAccess it creates share this one
     * root.
     */
    static final Preferences NODE = Preferences.userNodeForPackage(FTPPreferences.class);

    /**
     * @return The settings of the given access point.
     */
    public FTPAccess getAccess(final ACCESS_POINTS point) {
        return new FTPAccess(NODE.node(point.name()));
    }

    /**
     * @param key A path "ACCESS_POINT/setting", e.g. "CALCULETTE/adress".
     */
    @Override
    public String getPreference(final String key) {
        // Splits at the last slash: "CALCULETTE/adress" reads entry "adress" of node "CALCULETTE".
        // The key must contain a slash; without one, lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        final int slash = key.lastIndexOf('/');
        return NODE.node(key.substring(0, slash)).get(key.substring(slash + 1), null);
    }

    @Override
    public void setPreference(final String key, final String value) {
        final int slash = key.lastIndexOf('/');
        NODE.node(key.substring(0, slash)).put(key.substring(slash + 1), value);
    }
}
