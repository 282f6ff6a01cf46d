/*
 * Checks the dashboard's preferences window from start to finish. It opens the window through the
 * dashboard's button, fills the CSV, metadata and role fields, and saves with the default button.
 * It then reads the stored values back through the session's CSVPreferences bean and a new
 * InspireCommun. A second opening checks that the saved values are shown again, then drives the
 * CSV configuration pane directly. The UI phases run on the FX thread through Ui.fx, and the
 * stored-value checks run on the test thread between them.
 */
package fr.valdetia.rhomeo;

import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.preferences.net.InspireCommun;
import fr.valdetia.rhomeo.fx.FXDashboardPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;
import fr.valdetia.rhomeo.fx.edition.CSVConfigurationPane;
import fr.valdetia.rhomeo.preferences.FXFTPConfiguration;
import fr.valdetia.rhomeo.preferences.InspireConfiguration;
import fr.valdetia.rhomeo.preferences.csv.CSVPreferences;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The preferences window of the dashboard: CSV, FTP and INSPIRE settings, saved together.
 */
public class PreferencesTest {

    /**
     * Must run on the FX thread, so callers wrap it in Ui.fx. The dashboard is the center of the
     * wizard's body, and its button labelled "Préférences" is fired. The window is looked up right
     * after fire() returns, so it must already be listed in Window.getWindows() by then; otherwise
     * get() throws NoSuchElementException.
     */
    static Parent openPreferences(FXRhomeoWizard wizard) {
        final FXDashboardPane dashboard = (FXDashboardPane) ((BorderPane) Ui.node(wizard, "uiBody")).getCenter();
        ((Button) dashboard.lookupAll(".button").stream().filter(b -> "Préférences".equals(((Button) b).getText())).findFirst().get()).fire();
        // The preferences window is recognised by holding a node with id uiEncoding, not by its
        // title.
        return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot().lookup("#uiEncoding") != null)
                .findFirst().get().getScene().getRoot();
    }

    @Test
    void csvAndInspireSettingsAreSavedAndShownAgain() throws Exception {
        final FXRhomeoWizard wizard = Ui.start();
        Ui.fx(() -> {
            final Parent prefs = openPreferences(wizard);
            // has tells whether any node of the window is an instance of the given class; the raw
            // Class lets one lambda serve all three pane types.
            final Function<Class, Boolean> has = type -> prefs.lookupAll("*").stream().anyMatch(type::isInstance);
            // The three panes must sit in the one window, so that the single save button below
            // stores their settings together.
            assertTrue(has.apply(CSVConfigurationPane.class) && has.apply(FXFTPConfiguration.class) && has.apply(InspireConfiguration.class));
            ((ComboBox) prefs.lookup("#uiEncoding")).setValue(StandardCharsets.ISO_8859_1);
            ((CheckBox) prefs.lookup("#uiTab")).setSelected(true);
            ((TextField) prefs.lookup("#uiMetaOrganisme")).setText("Conservatoire");
            ((TextField) prefs.lookup("#uiRessourcesEmail")).setText("suivi@example.org");
            ((ComboBox<String>) prefs.lookup("#uiChoixRole")).setValue(((ComboBox<String>) prefs.lookup("#uiChoixRole")).getItems().get(0));
            ((Button) prefs.lookupAll(".button").stream().filter(b -> "Enregistrer".equals(((Button) b).getText()) && ((Button) b).isDefaultButton()).findFirst().get()).fire();
            // Ui.fx needs a value back, so the block ends with null.
            return null;
        });
        // Ui.fx has returned, so the save has run on the FX thread and the bean can be read from
        // the test thread.
        final CSVPreferences csv = Session.getInstance().getBean(CSVPreferences.class);
        // The ISO_8859_1 charset chosen in the combo is stored under its canonical name.
        assertEquals("ISO-8859-1", csv.getPreference(CSVPreferences.CHARSET_KEY));
        // Ticking uiTab stores a tab character as the separator.
        assertEquals("\t", csv.getPreference(CSVPreferences.SEPARATOR_KEY));
        // A new InspireCommun is used, so the organisme is read from the stored preferences rather
        // than from the window's objects.
        assertEquals("Conservatoire", new InspireCommun().getPreference(InspireCommun.CONTACT_META_ORGANISME));

        // Shown again in a new window; an empty separator cannot be applied.
        Ui.fx(() -> {
            // This is a new window, so the values below come from storage, not from the controls
            // edited before.
            final Parent prefs = openPreferences(wizard);
            assertEquals("suivi@example.org", ((TextField) prefs.lookup("#uiRessourcesEmail")).getText());
            assertTrue(((CheckBox) prefs.lookup("#uiTab")).isSelected());
            ((Stage) prefs.getScene().getWindow()).close();
            // The pane's private initButtons is invoked by reflection before its fields are
            // edited. The assertion then expects uiApply to be disabled once tab is unticked and
            // the text separator is empty.
            final CSVConfigurationPane dialog = Session.getInstance().getBean(CSVConfigurationPane.class);
            Ui.call(dialog, "initButtons");
            ((CheckBox) Ui.field(dialog, "uiTab")).setSelected(false);
            ((TextField) Ui.field(dialog, "uiText")).setText("");
            assertTrue(((Button) Ui.field(dialog, "uiApply")).isDisabled());
            return null;
        });
        // Sets the separator and charset to ";" and "UTF-8", so later tests in the same run start
        // from those values.
        csv.setPreference(CSVPreferences.SEPARATOR_KEY, ";");
        csv.setPreference(CSVPreferences.CHARSET_KEY, "UTF-8");
    }
}
