/*
 * Looks up localized text in a resource bundle named after a class, joins key parts with dots, and
 * can format the text with MessageFormat. The static methods take the class explicitly. The
 * default methods pass the runtime class of the implementing object, so each subclass reads its
 * own bundle. Overloads without a locale use Locale.getDefault().
 */
package fr.valdetia.rhomeo.api;

import fr.valdetia.rhomeo.core.RhomeoCore;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.logging.Level;

import org.apache.sis.util.ArgumentChecks;

public interface InternationalResource {

    static String getResourceString(Class<?> c, Locale locale, String... keyParts) {
        // Argument check
        ArgumentChecks.ensureNonNull("class", c);
        ArgumentChecks.ensureNonNull("locale", locale);
        ArgumentChecks.ensureNonNull("keyParts", keyParts);
        // Get text
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(c.getName(), locale);
        } catch (MissingResourceException ex) {
            RhomeoCore.LOGGER.log(Level.WARNING, "No resource found for the"
                    + " class {0}. Default {1} behaviour use resource bundle.",
                    new Object[]{c.getCanonicalName(), InternationalResource.class.getSimpleName()});
            // The missing bundle is logged with the class name and then rethrown, so the caller
            // gets the failure rather than fallback text.
            throw ex;
        }
        // Parts are joined with dots, so the parts "indicator" and "label" look up the key
        // "indicator.label", and a single part is used as it is.
        StringJoiner joiner = new StringJoiner(".");
        for (String keyPart : keyParts) {
            joiner.add(keyPart);
        }
        // A key that is absent from the bundle makes getString throw, and unlike the bundle lookup
        // above, this failure is not logged.
        return bundle.getString(joiner.toString());
    }

    static String getResourceString(Class<?> c, String... keyParts) {
        return InternationalResource.getResourceString(c, Locale.getDefault(), keyParts);
    }
    
    static String getFormatedResourceString(Class<? extends InternationalResource> c, Locale locale, String key, Object... arguments) {
        // The key is a single part, and the text found is used as a MessageFormat pattern, so {0}
        // takes the first argument and a literal apostrophe must be doubled.
        return MessageFormat.format(InternationalResource.getResourceString(c, locale, key), arguments);
    }
    
    static String getFormatedResourceString(Class<? extends InternationalResource> c, String key, Object... arguments) {
        return MessageFormat.format(InternationalResource.getResourceString(c, key), arguments);
    }

    default String getResourceString(Locale locale, String... keyParts) {
        return getResourceString(getClass(), locale, keyParts);
    }

    default String getResourceString(String... keyParts) {
        return getResourceString(Locale.getDefault(), keyParts);
    }
    
    default String getFormatedResourceString(Locale locale, String key, Object... arguments) {
        return InternationalResource.getFormatedResourceString(getClass(), locale, key, arguments);
    }
    
    default String getFormatedResourceString(String key, Object... arguments) {
        return getFormatedResourceString(Locale.getDefault(), key, arguments);
    }
}
