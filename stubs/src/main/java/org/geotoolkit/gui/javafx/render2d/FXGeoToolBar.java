/*
 * Stand-in for the geotoolkit map widget's tool bar: empty.
 */
package org.geotoolkit.gui.javafx.render2d;

import javafx.scene.layout.HBox;

public class FXGeoToolBar extends HBox {

    public FXGeoToolBar(final FXMap map) {
    }
}
