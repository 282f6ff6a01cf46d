/*
 * JavaFX grid for a loading screen whose progress label, progress bar and cancel button come from
 * FXML; closeApp ends the JVM with status 0.
 */
package fr.valdetia.rhomeo.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;

public class FXSplashScreen extends GridPane {

    @FXML
    public GridPane uiLoadingPane;

    @FXML
    public Label uiProgressLabel;

    @FXML
    public ProgressBar uiProgressBar;

    @FXML
    public Button uiCancel;

    @FXML
    public void closeApp() {
        System.exit(0);
    }

}
