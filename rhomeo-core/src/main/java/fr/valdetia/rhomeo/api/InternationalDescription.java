package fr.valdetia.rhomeo.api;

import fr.valdetia.rhomeo.core.RhomeoCore;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

public interface InternationalDescription {

    public final static String LABEL_KEY = "_label";
    public final static String DESCRIPTION_KEY = "_description";

    /**
     * Gets a user friendly name for this object. Default behaviour use resource
     * bundle.
     *
     * @param locale Current caller locale. You can use {@link Locale#getDefault()
     * }
     * @return The label, or a fallback text if none is found
     */
    public default String getLabel(Locale locale) {
        // Bundles are found by the runtime class name, so a subclass needs its own bundle holding
        // the "_label" key.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(getClass().getName(), locale);
            return bundle.getString(LABEL_KEY);
        } catch (Exception e) {
            RhomeoCore.LOGGER.log(Level.WARNING, "Cannot find any title for this object.", e);
            return "No title available";
        }
    }

    /**
     * Gets a user friendly description of this object. Default behaviour use
     * resource bundle.
     *
     * @param locale Current caller locale. You can use {@link Locale#getDefault()
     * }
     * @return The description, or a fallback text if none is found
     */
    public default String getDescription(Locale locale) {
        // Same lookup as getLabel, with the "_description" key.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(getClass().getName(), locale);
            return bundle.getString(DESCRIPTION_KEY);
        } catch (Exception e) {
            // The description fallback reuses the title message and text.
            RhomeoCore.LOGGER.log(Level.WARNING, "Cannot find any title for this object.", e);
            return "No title available";
        }
    }

    /**
     * Gets a user friendly name for this object. Default behaviour use resource
     * bundle.
     *
     * @return The label for the default locale
     */
    public default String getLabel() {
        return getLabel(Locale.getDefault());
    }

    /**
     * Gets a user friendly description of this object. Default behaviour use
     * resource bundle.
     *
     * @return The description for the default locale
     */
    public default String getDescription() {
        return getDescription(Locale.getDefault());
    }
}
