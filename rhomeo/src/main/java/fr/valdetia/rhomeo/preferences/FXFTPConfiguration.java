/*
 * Preference pane that edits the FTP access stored for each access point. Choosing an access point
 * in the combo box loads its FTPAccess from the injected preferences into the form and keeps it in
 * access. Save copies the form back into that object, and cancel reloads it, or clears the form if
 * none is selected. checkConnection builds a client from the current field values on a background
 * task and reports success, no answer or failure in a dialog.
 */
package fr.valdetia.rhomeo.preferences;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;
import fr.valdetia.rhomeo.api.ui.PreferencePane;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.preferences.ftp.FTPAccess;
import fr.valdetia.rhomeo.core.preferences.ftp.FTPPreferences;
import fr.valdetia.rhomeo.core.preferences.ftp.FTPPreferences.ACCESS_POINTS;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.geotoolkit.gui.javafx.util.TaskManager;
import org.geotoolkit.internal.GeotkFX;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Configuration du dépot FTP
 *
 */
@Component
@Scope("prototype")
public class FXFTPConfiguration extends BorderPane implements PreferencePane {

    @FXML
    private ComboBox<ACCESS_POINTS> uiAccess;
    @Autowired
    FTPPreferences prefs;
    @FXML
    private TextField uiURL;
    @FXML
    private Spinner<Integer> uiPort;
    @FXML
    private TextField uiDir;
    @FXML
    private TextField uiLogin;
    @FXML
    private PasswordField uiPassword;
    @FXML
    private Button uiTest;
    @FXML
    private GridPane uiGridFTP;
    @FXML
    private ImageView uiIconFTP;

    /**
     * Editing access point.
     */
    private FTPAccess access;

    public FXFTPConfiguration() {
        Rhomeo.loadFXML(this, FXFTPConfiguration.class);
        // Port range is 0 to 65535, starting at 21, the standard FTP control port.
        uiPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, 21, 1));
        Rhomeo.initComboBox(uiAccess, FXCollections.observableArrayList(Arrays.asList(ACCESS_POINTS.values())));
        uiAccess.setEditable(false);
        // Items are shown by title; fromString maps a title back to its constant and returns null
        // for unknown text.
        uiAccess.setConverter(new StringConverter<ACCESS_POINTS>() {

            @Override
            public String toString(ACCESS_POINTS object) {
                if (object == null) {
                    return null;
                } else {
                    return object.getTitle();
                }

            }

            @Override
            public ACCESS_POINTS fromString(String string) {
                if (string == null) {
                    return null;
                }
                for (ACCESS_POINTS ap : ACCESS_POINTS.values()) {
                    if (string.equals(ap.getTitle())) {
                        return ap;
                    }
                }
                return null;
            }
        });
        // The raw listener forwards typed values to accessChanged, so every selection change
        // reloads or clears the form.
        uiAccess.valueProperty().addListener((ChangeListener) (ObservableValue obs, Object oldValue, Object newValue) -> {
            accessChanged(obs, (ACCESS_POINTS) oldValue, (ACCESS_POINTS) newValue);
        });
        uiIconFTP.setImage(Rhomeo.ICON_LAPTOP);
    }

    @FXML
    void cancel(ActionEvent event) {
        // Cancel discards edits: with no access point selected the form is emptied, otherwise it
        // is refilled from the stored access.
        if (access == null) {
            clearForm();
        } else {
            fillFromAcccess();
        }
    }

    @FXML
    void checkConnection(ActionEvent event) {
        final String adress = uiURL.getText();
        if (adress == null || adress.isEmpty()) {
            Rhomeo.showAlert(Alert.AlertType.WARNING, "Impossible de tester la connexion si le champs d'adresse est vide !");
            return;
        }
        // Values are read here, before the task starts, so the background code never touches
        // controls; the spinner value unboxes to int.
        final int port = uiPort.getValue();
        final String workDir = uiDir.getText();
        final String login = uiLogin.getText();
        final String pw = uiPassword.getText();
        final TaskManager.MockTask t = new TaskManager.MockTask(() -> {
            return FTPAccess.createClient(adress, port, workDir, login, pw);
        });

        // A null client is treated as no answer from the server rather than as a failure.
        // Exceptions thrown by createClient end in the failed handler instead.
        t.setOnSucceeded(t1 -> {
            Platform.runLater(() -> {
                if (t.getValue() != null) {
                    Rhomeo.showAlert(Alert.AlertType.INFORMATION, "Connexion établie avec succès !");
                } else {
                    Rhomeo.showAlert(Alert.AlertType.WARNING, "Aucune réponse du serveur !");
                }
            });
        });
        t.setOnFailed(t1 -> {
            Platform.runLater(() -> {
                GeotkFX.newExceptionDialog("Impossible de se connecter au service FTP", t.getException()).show();
            });
        });
        // Keeps the test button disabled while the task runs, so tests cannot overlap.
        t.runningProperty().addListener((observable, oldValue, newValue) -> {
            uiTest.setDisable(newValue);
        });
        TaskManager.INSTANCE.submit("Test de connexion", t);

    }

    private void accessChanged(ObservableValue<? extends ACCESS_POINTS> obs, ACCESS_POINTS oldAccess, ACCESS_POINTS newAccess) {
        if (newAccess == null) {
            access = null;
            clearForm();
        } else {
            // The edited object is whatever prefs returns for the selected point; save later
            // writes the form into it.
            access = prefs.getAccess(newAccess);
            fillFromAcccess();
        }
    }

    private void clearForm() {
        uiDir.clear();
        uiLogin.clear();
        uiPassword.clear();
        // Resets to the same default port the spinner factory starts with.
        uiPort.getValueFactory().setValue(21);
        uiURL.clear();
    }

    private void fillFromAcccess() {
        uiDir.setText(access.getWorkingDir());
        uiLogin.setText(access.getLogin());
        // A password that cannot be read is logged and reported, and the remaining fields are
        // still filled.
        try {
            uiPassword.setText(access.getPassword());
        } catch (GeneralSecurityException ex) {
            RhomeoCore.LOGGER.log(Level.WARNING, "Cannot read password for FTP access", ex);
            Rhomeo.showAlert(Alert.AlertType.ERROR, "Impossible de lire le mot de passe enregistré");
        }
        uiPort.getValueFactory().setValue(access.getPort());
        uiURL.setText(access.getAdress());
    }

    private void fillAccess() {
        // With no access point selected, save does nothing and the form content is dropped.
        if (access == null) {
            return;
        }
        access.setPort(uiPort.getValue());
        access.setAdress(uiURL.getText());
        access.setWorkingDir(uiDir.getText());
        access.setLogin(uiLogin.getText());
        // The password is set last, so if it fails the other fields are already written to access.
        try {
            access.setPassword(uiPassword.getText());
        } catch (GeneralSecurityException ex) {
            RhomeoCore.LOGGER.log(Level.WARNING, "Cannot write password for FTP access", ex);
            GeotkFX.newExceptionDialog("Impossible d'enregistrer le mot de passe", ex).show();
        }
    }

    @Override
    public PreferenceGroup getPreferenceGroup() {
        // The cast throws ClassCastException if the injected preferences object is not a
        // PreferenceGroup.
        return (PreferenceGroup) prefs;
    }

    @Override
    public Node getEditor() {
        return this;
    }

    @Override
    public void save() {
        fillAccess();
    }
}
