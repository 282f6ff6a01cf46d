package fr.valdetia.rhomeo;

import fr.valdetia.rhomeo.fx.FXDashboardPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The start of the program: EPSG database, Spring context, wizard with the dashboard.
 */
public class StartTest {

    @Test
    void wizardShowsTheDashboardWithTheStartableProtocols() throws Exception {
        final FXRhomeoWizard wizard = Ui.start();
        Ui.fx(() -> {
            assertTrue(((BorderPane) Ui.node(wizard, "uiBody")).getCenter() instanceof FXDashboardPane);
            assertEquals(Arrays.asList("P01", "P02", "P06", "P07"),
                    wizard.lookupAll(".protocol-button").stream().map(b -> ((Button) b).getText()).collect(Collectors.toList()));
            return null;
        });
    }
}
