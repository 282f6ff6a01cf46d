/*
 * Keeps INSPIRE metadata settings in a static preferences node named inspire that every instance
 * shares: global contact entries directly in it, and per-site resource entries in a child node
 * sites/<site name>. Every read defaults to an empty text and every null write stores an empty
 * text, so callers never receive null but cannot tell an unset entry from an empty one. Callers
 * outside this package use the declared constants, as the InspireKey constructor is
 * package-visible.
 */
package fr.valdetia.rhomeo.core.preferences.net;

import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;

import java.util.prefs.Preferences;

import org.springframework.stereotype.Component;

/**
 * INSPIRE settings: the contacts of the metadata and of the resources, and per site the
 * description of the resource. They persist between runs in the user preferences, so that every
 * instance sees the same values.
 */
@Component
public class InspireCommun implements PreferenceGroup<InspireKey> {

    /**
     * Contacts of the metadata record itself; the CONTACT_RESOURCES entries below hold the contact
     * of the resource, with an added role.
     */
    public static final InspireKey CONTACT_META_ORGANISME = new InspireKey("contact.meta.organisme");
    public static final InspireKey CONTACT_META_ADRESSE = new InspireKey("contact.meta.adresse");
    public static final InspireKey CONTACT_META_CODE_POSTAL = new InspireKey("contact.meta.codePostal");
    public static final InspireKey CONTACT_META_VILLE = new InspireKey("contact.meta.ville");
    public static final InspireKey CONTACT_META_EMAIL = new InspireKey("contact.meta.email");
    public static final InspireKey CONTACT_RESOURCES_ORGANISME = new InspireKey("contact.resources.organisme");
    public static final InspireKey CONTACT_RESOURCES_ADRESSE = new InspireKey("contact.resources.adresse");
    public static final InspireKey CONTACT_RESOURCES_CODE_POSTAL = new InspireKey("contact.resources.codePostal");
    public static final InspireKey CONTACT_RESOURCES_VILLE = new InspireKey("contact.resources.ville");
    public static final InspireKey CONTACT_RESOURCES_EMAIL = new InspireKey("contact.resources.email");
    public static final InspireKey CONTACT_RESOURCES_ROLE = new InspireKey("contact.resources.role");
    /** Per site: title of the resource. */
    public static final InspireKey SITE_INTITULE_RESOURCE = new InspireKey("site.intitule");
    /** Per site: abstract of the resource. */
    public static final InspireKey SITE_RESUME_RESOURCE = new InspireKey("site.resume");
    /** Per site: first day of the resource, dd/MM/yyyy. */
    public static final InspireKey SITE_DATE_DEBUT_RESOURCE = new InspireKey("site.dateDebut");
    /** Per site: last day of the resource, dd/MM/yyyy. */
    public static final InspireKey SITE_DATE_FIN_RESOURCE = new InspireKey("site.dateFin");
    /** Per site: "Oui" or "Non", whether the data go up to the SINP. */
    public static final InspireKey SITE_REMONTEE_SINP = new InspireKey("site.remonteeSinp");

    /**
     * The key texts, such as "contact.meta.email", are entry names in this node, so changing one
     * loses the values saved earlier.
     */
    private static final Preferences NODE = Preferences.userNodeForPackage(InspireCommun.class).node("inspire");

    /**
     * @return The value, an empty text when none is saved.
     */
    @Override
    public String getPreference(final InspireKey key) {
        return NODE.get(key.getKey(), "");
    }

    @Override
    public void setPreference(final InspireKey key, final String value) {
        // null is stored as an empty text, since Preferences.put rejects null, and reads back as
        // "" like an entry never set.
        NODE.put(key.getKey(), value == null ? "" : value);
    }

    /**
     * @return The value for the given site, an empty text when none is saved.
     */
    public String getSitePreferences(final InspireKey key, final String siteName) {
        // node() creates the site node when absent, so reading for an unknown site adds an empty
        // node. A site name containing "/" is taken as a path of nested nodes, and a name longer
        // than Preferences.MAX_NAME_LENGTH, 80, makes node() throw IllegalArgumentException.
        return NODE.node("sites").node(siteName).get(key.getKey(), "");
    }

    public void setSitePreference(final InspireKey key, final String siteName, final String value) {
        // Values are keyed by the site name as given, so they stay under the old name's node if a
        // site is renamed.
        NODE.node("sites").node(siteName).put(key.getKey(), value == null ? "" : value);
    }
}
