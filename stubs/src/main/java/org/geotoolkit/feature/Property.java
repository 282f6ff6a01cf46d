/*
 * Replacement for org.geotoolkit.feature, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature;

import org.opengis.util.GenericName;

/**
 * A named value of a feature.
 */
public interface Property {

    GenericName getName();

    Object getValue();

    void setValue(Object value);
}
