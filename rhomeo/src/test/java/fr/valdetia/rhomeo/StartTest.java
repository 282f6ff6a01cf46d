/*
 * Starts the program through Ui.start and checks, on the FX thread, what its main window shows.
 * The body must be the dashboard, with the four protocol buttons in order. The theme stylesheet
 * and the FontAwesome family must be loaded, the initial dialog must have been seen by Ui, and
 * dialog buttons must carry French labels.
 */
package fr.valdetia.rhomeo;

import fr.valdetia.rhomeo.fx.FXDashboardPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The start of the program, as the desktop runs it: splash, font, EPSG database, Spring context,
 * then the main window with its stylesheet, the dashboard and the disclaimer, in French.
 */
public class StartTest {

    @Test
    void mainWindowShowsTheDashboardAndTheDisclaimerInFrench() throws Exception {
        final FXRhomeoWizard wizard = Ui.start();
        Ui.fx(() -> {
            assertTrue(((BorderPane) Ui.node(wizard, "uiBody")).getCenter() instanceof FXDashboardPane);
            assertEquals(Arrays.asList("P01", "P02", "P06", "P07"),
                    wizard.lookupAll(".protocol-button").stream().map(b -> ((Button) b).getText()).collect(Collectors.toList()));
            // The stylesheet is matched by the exact path string the scene holds.
            assertTrue(wizard.getScene().getStylesheets().contains("/fr/valdetia/rhomeo/theme.css"));
            assertTrue(Font.getFamilies().contains("FontAwesome"));
            // Ui.disclaimer is true only if awaitWizard found the initial dialog and closed it.
            assertTrue(Ui.disclaimer);
            // A new Alert's YES button text follows the locale in effect, so "Oui" shows French
            // labels.
            assertEquals("Oui", ((Button) new Alert(Alert.AlertType.CONFIRMATION, "", ButtonType.YES).getDialogPane().lookupButton(ButtonType.YES)).getText());
            return null;
        });
    }
}
