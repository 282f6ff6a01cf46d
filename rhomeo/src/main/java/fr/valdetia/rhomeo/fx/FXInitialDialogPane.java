/*
 * Startup disclaimer dialog. It loads its FXML, then ties the "display on startup" checkbox to an
 * inverted user preference: selecting the box stores false. It also wires the mail and web
 * hyperlinks to their texts, shows the application version, and closes its window when accepted.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.geotoolkit.gui.javafx.util.TaskManager;

public class FXInitialDialogPane extends BorderPane {

    /**
     * Read with a default of true, so when nothing is stored the checkbox starts unselected.
     */
    public static final String DISPLAY_RULE_KEY = "display_disclaimer_on_startup";
                
    @FXML
    private Label uiVersion;
    
    @FXML
    private Label uiDownload;
    
    @FXML
    private ImageView uiWarning;

    @FXML
    private CheckBox displayOnStartup;

    @FXML
    private Hyperlink uiEMail;

    @FXML
    private Hyperlink uiHref;

    @FXML
    private Button uiClose;
    
    private final Preferences displayPref;

    public FXInitialDialogPane() {
        Rhomeo.loadFXML(this, FXInitialDialogPane.class);
        displayPref = Preferences.userNodeForPackage(FXInitialDialogPane.class);
        this.displayOnStartup.setSelected(!displayPref.getBoolean(DISPLAY_RULE_KEY, true));
        displayOnStartup.selectedProperty().addListener((obs, oldValue, newValue) -> {
            // Written on every toggle, stored as the inverse of the checkbox.
            displayPref.putBoolean(DISPLAY_RULE_KEY, !newValue);
        });

        uiWarning.setImage(Rhomeo.ICON_WARNING_ORANGE);
        
        uiEMail.setOnAction(evt ->
            Rhomeo.mail(uiEMail.getText())
        );

        // A link text that is not a valid URL is not handled here. It is rethrown inside a
        // submitted task, so it becomes that task's failure.
        uiHref.setOnAction((evt) -> {
            try {
                Rhomeo.browse(new URL(uiHref.getText()));
            } catch (MalformedURLException e) {
                TaskManager.INSTANCE.submit("Ouverture d'un lien", () -> {
                    if(e != null) {
                        throw e;
                    }
                    return false;
                });
            }
        });
        
        final String version = Rhomeo.getVersion();
        // A null or empty version shows the development label instead.
        if(version != null && !version.isEmpty()) {
            uiVersion.setText("Version ".concat(version));
        } else {
            uiVersion.setText("Version de développement");
        }
        
        // Deferred because during construction the pane is not yet in a scene.
        Platform.runLater(() -> uiClose.requestFocus());
    }
    
    @FXML
    private void accept() {
        // Closes whatever window holds this pane; the cast requires that window to be a Stage.
        Stage stage = (Stage) getScene().getWindow();
        stage.close();
    }
    
}
