/*
 * Replacement for org.geotoolkit.factory, which no registry serves: only what the program calls.
 */
package org.geotoolkit.factory;

import org.geotoolkit.filter.DefaultFilterFactory2;
import org.opengis.filter.FilterFactory2;

/**
 * Gives the factories of the replacement.
 */
public final class FactoryFinder {

    private FactoryFinder() {
    }

    /**
     * The hints are ignored in this stub and a new factory is made on every call, whereas
     * geotoolkit's FactoryFinder uses the hints to pick among its registered factories.
     */
    public static FilterFactory2 getFilterFactory(final Hints hints) {
        return new DefaultFilterFactory2();
    }
}
