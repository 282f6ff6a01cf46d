/*
 * Replacement for org.geotoolkit.data, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data;

import java.util.Arrays;
import org.geotoolkit.feature.Feature;

/**
 * Feature collection helpers.
 */
public final class FeatureStoreUtilities {

    private FeatureStoreUtilities() {
    }

    public static FeatureCollection collection(final Feature... features) {
        return new ListFeatureCollection(features.length == 0 ? null : features[0].getType(), Arrays.asList(features));
    }
}
