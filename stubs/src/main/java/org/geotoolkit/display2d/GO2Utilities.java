/*
 * Replacement for org.geotoolkit.display2d, which no registry serves: only what the program calls.
 */
package org.geotoolkit.display2d;

import com.vividsolutions.jts.geom.GeometryFactory;
import org.geotoolkit.filter.DefaultFilterFactory2;
import org.opengis.filter.FilterFactory2;

/**
 * Shared factories.
 */
public final class GO2Utilities {

    public static final GeometryFactory JTS_FACTORY = new GeometryFactory();

    public static final FilterFactory2 FILTER_FACTORY = new DefaultFilterFactory2();

    public static final StyleFactory STYLE_FACTORY = new StyleFactory();

    private GO2Utilities() {
    }
}
