/*
 * Stand-in for the geotoolkit map widget's navigation bar: a tool bar of inactive buttons.
 */
package org.geotoolkit.gui.javafx.render2d;

import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

public class FXNavigationBar extends ToolBar {

    public FXNavigationBar(final FXMap map) {
        final HBox box = new HBox();
        for (int i = 0; i < 5; i++) {
            box.getChildren().add(new Button());
        }
        getItems().add(box);
    }
}
