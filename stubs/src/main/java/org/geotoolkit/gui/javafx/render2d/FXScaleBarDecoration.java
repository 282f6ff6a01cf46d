/*
 * Stand-in for the geotoolkit map widget's scale bar: the outline map has none.
 */
package org.geotoolkit.gui.javafx.render2d;

public class FXScaleBarDecoration {
}
