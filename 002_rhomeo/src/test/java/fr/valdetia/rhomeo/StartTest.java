package fr.valdetia.rhomeo;

import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.fx.FXDashboardPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The start of the program: EPSG database, Spring context, wizard with the dashboard.
 */
public class StartTest {

    @Test
    void wizardShowsTheDashboardWithTheStartableProtocols() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException e) {
            // Already started.
        }
        RhomeoCore.initEpsgDB();
        new ClassPathXmlApplicationContext(RhomeoCore.SPRING_CONTEXT_XML);
        try {
            final FXRhomeoWizard wizard = Session.getInstance().getBean(FXRhomeoWizard.class);
            final List<String> buttons = Rhomeo.fxRunAndWait(() -> {
                assertTrue(((BorderPane) wizard.lookup("#uiBody")).getCenter() instanceof FXDashboardPane);
                return wizard.lookupAll(".protocol-button").stream().map(b -> ((Button) b).getText()).collect(Collectors.toList());
            });
            assertEquals(java.util.Arrays.asList("P01", "P02", "P06", "P07"), buttons);
        } finally {
            Session.getInstance().close();
        }
    }
}
