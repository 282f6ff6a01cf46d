/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature;

/**
 * Feature helpers.
 */
public final class FeatureUtilities {

    private FeatureUtilities() {
    }

    /**
     * Copies into the target the values of the source's properties that the target's type holds.
     *
     * @param copyId Unused: identifiers belong to their store.
     */
    public static void copy(final Feature source, final Feature target, final boolean copyId) {
        for (Property p : source.getProperties()) {
            final Property t = target.getProperty(p.getName().tip().toString());
            if (t != null) {
                t.setValue(p.getValue());
            }
        }
    }
}
