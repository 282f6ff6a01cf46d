/*
 * Stand-in for the geotoolkit style factory: the map of the program is a plain outline drawing,
 * so a style is only a marker object.
 */
package org.geotoolkit.display2d;

/**
 * Creates styles for the map stand-in.
 */
public final class StyleFactory {

    StyleFactory() {
    }

    public Object lineSymbolizer() {
        return "line";
    }

    public Object style(final Object symbolizer) {
        return symbolizer;
    }
}
