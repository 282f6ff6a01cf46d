/*
 * Stand-in for the geotoolkit map widget's coordinate bar: a status bar under the outline map.
 */
package org.geotoolkit.gui.javafx.render2d;

import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import org.controlsfx.control.StatusBar;

public class FXCoordinateBar extends BorderPane {

    private final Label crs = new Label();

    /**
     * The map is ignored: no cursor coordinates appear, unlike geotoolkit's bar.
     */
    public FXCoordinateBar(final FXMap map) {
        final StatusBar bar = new StatusBar();
        bar.setText("");
        bar.getLeftItems().add(crs);
        setCenter(bar);
    }

    public void setCrsButtonVisible(final boolean visible) {
        crs.setVisible(visible);
    }
}
