/*
 * Stand-in for the geotoolkit map widget's pan handler: the outline map is fixed.
 */
package org.geotoolkit.gui.javafx.render2d.navigation;

public class FXPanHandler {

    public FXPanHandler(final boolean infoOnClick) {
    }
}
