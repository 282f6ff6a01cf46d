/*
 * Replacement for org.geotoolkit.factory, which no registry serves: only what the program calls.
 */
package org.geotoolkit.factory;

import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

/**
 * Hints given to factories. System defaults are only kept: the replacement has a single
 * implementation of each factory, and SIS finds datum shifts by itself.
 */
public class Hints extends RenderingHints {

    public static final Key FILTER_FACTORY = new Key(1) {
        @Override
        public boolean isCompatibleValue(Object val) {
            return true;
        }
    };

    public static final Key LENIENT_DATUM_SHIFT = new Key(2) {
        @Override
        public boolean isCompatibleValue(Object val) {
            return val instanceof Boolean;
        }
    };

    private static final Map<Object, Object> SYSTEM_DEFAULTS = new HashMap<>();

    public Hints() {
        super(null);
    }

    /**
     * The value is stored but nothing in this stub reads it back, whereas geotoolkit's system
     * defaults, such as a lenient datum shift, steer the factories it looks up afterwards.
     */
    public static synchronized void putSystemDefault(final RenderingHints.Key key, final Object value) {
        SYSTEM_DEFAULTS.put(key, value);
    }
}
