/*
 * Checks in one test how an edition is saved and brought back across restarts. A site is created
 * and a P06 edition is started and filled. Ui.restart then quits and starts again at the dataset
 * step, at the result step and from the dashboard. awaitSaved polls the files under
 * RhomeoCore.RESTORATION_FOLDER, so each restart happens only after the state it checks has been
 * written. The steps share the state of Session.getInstance() and the static Ui.wizard, so they
 * must run in the order written.
 */
package fr.valdetia.rhomeo;

import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.data.site.SiteImpl;
import fr.valdetia.rhomeo.core.data.site.SiteRepository;
import fr.valdetia.rhomeo.fx.FXDashboardPane;
import fr.valdetia.rhomeo.fx.FXDefaultProcessingPane;
import fr.valdetia.rhomeo.fx.FXDefaultResultPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;
import fr.valdetia.rhomeo.fx.edition.FXDatasetPane;
import fr.valdetia.rhomeo.fx.edition.PropertyColumn;
import fr.valdetia.rhomeo.core.state.StateManager;
import fr.valdetia.rhomeo.protocol.p06.Habitat;
import fr.valdetia.rhomeo.protocol.p06.OdonataStatement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The working state of an edition, saved at every step and brought back at the next start.
 */
public class RestoreTest {

    /**
     * Reads Ui.wizard rather than a local wizard, because every restart replaces it. Must be
     * called on the FX thread, directly or inside Ui.fx or Ui.await.
     */
    static Node body() {
        return ((BorderPane) Ui.node(Ui.wizard, "uiBody")).getCenter();
    }

    /**
     * Waits until the state saved under the restoration folder holds the text in the given file.
     */
    static void awaitSaved(String file, String text) throws Exception {
        // Up to 100 rounds 100 ms apart, about ten seconds. Each round walks the folder again,
        // since the state files may be created or rewritten between rounds. A file of that name
        // anywhere in the tree counts, and the first whose UTF-8 content holds the text ends the
        // wait.
        for (int i = 0; i < 100; i++) {
            // try-with-resources closes the directory stream that Files.walk keeps open.
            try (Stream<Path> files = Files.walk(RhomeoCore.RESTORATION_FOLDER)) {
                for (Path p : files.filter(p -> p.getFileName().toString().equals(file)).collect(Collectors.toList())) {
                    if (new String(Files.readAllBytes(p), "UTF-8").contains(text)) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(file + " never saved " + text);
    }

    @Test
    void editionIsBackAfterARestartUntilTheDashboardIsReached() throws Exception {
        // This local is reassigned at the first restart; the later steps reach the wizard through
        // body() and Ui.wizard.
        FXRhomeoWizard wizard = Ui.start();
        // The reference tables are needed before processing; the test later waits for three of
        // them in the data context.
        Ui.installReferences();
        // The site must be stored in the repository before its name can be chosen in uiSitesList.
        final SiteImpl site = new SiteImpl((MultiPolygon) new com.vividsolutions.jts.io.WKTReader().read(
                "MULTIPOLYGON(((930000 6450000, 930500 6450000, 930500 6450500, 930000 6450500, 930000 6450000)))"));
        site.setName("Étang restauré");
        site.setCountyCode("38");
        site.setZoneType("5");
        site.setOdonateType("cont");
        Session.getInstance().getBean(SiteRepository.class).create(site);

        Ui.fx(() -> {
            ((ComboBox<String>) Ui.node(Ui.wizard, "uiSitesList")).setValue("Étang restauré");
            // The protocol button shows the dataset pane asynchronously, hence the wait that
            // follows.
            WizardTest.button(Ui.wizard, "P06").fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXDatasetPane);
        Ui.fx(() -> {
            ((TextField) Ui.node(body(), "uiName")).setText("R1");
            ((DatePicker) Ui.node(body(), "uiDate")).setValue(LocalDate.of(2017, 5, 2));
            // Second coordinates entered without a habitat reach the new row.
            ((TextField) Ui.node(body(), "uiX2")).setText("5.2");
            WizardTest.button(body(), "Ajouter une observation").fire();
            ((TableView) ((BorderPane) Ui.node(body(), "uiPointEditorContainer")).getCenter().lookup(".table-view")).edit(-1, null);
            // The row just added is the first item of the session's dataset.
            final OdonataStatement st = (OdonataStatement) Session.getInstance().getDataset().getItems().get(0);
            assertEquals("5.2", st.getCoordx2());
            st.setHabitat(Habitat._6.getCode());
            st.setBehavior(6);
            st.setCd_nom(999999);
            return null;
        });
        // The species cell of an unknown taxon shows an error; shown again with an undetermined
        // taxon, a warning alone.
        final OdonataStatement st = (OdonataStatement) Session.getInstance().getDataset().getItems().get(0);
        // The table node is captured once. styles, by contrast, runs on the FX thread at each call
        // and collects the style classes of the row-0 cells whose PropertyColumn targets cd_nom,
        // so it sees the cells as they are currently styled.
        final Node table = Ui.fx(() -> ((BorderPane) Ui.node(body(), "uiPointEditorContainer")).getCenter().lookup(".table-view"));
        final java.util.concurrent.Callable<java.util.List<String>> styles = () -> Ui.fx(() -> table.lookupAll(".table-cell").stream()
                .filter(c -> ((TableCell) c).getIndex() == 0 && "cd_nom".equals(((PropertyColumn) ((TableCell) c).getTableColumn()).getTarget().getName()))
                .flatMap(c -> c.getStyleClass().stream()).collect(Collectors.toList()));
        // Ui.await retries for up to ten seconds, which gives the table time to restyle the cell
        // after the value changes.
        Ui.await(() -> styles.call().contains("error-field"));
        Ui.fx(() -> {
            st.setCd_nom(200009);
            return null;
        });
        Ui.await(() -> styles.call().contains("warning-field"));
        // The warning must replace the error, not sit beside it.
        assertFalse(styles.call().contains("error-field"));
        Ui.fx(() -> {
            // This last code is the one the restart must bring back, so the test waits for it in
            // dataset.csv.
            st.setCd_nom(200001);
            return null;
        });
        // Without this wait the restart could restore an earlier cd_nom.
        awaitSaved("dataset.csv", "200001");

        // Quit in the dataset step: the same dataset is back.
        wizard = Ui.restart();
        Ui.await(() -> body() instanceof FXDatasetPane);
        final Dataset dataset = Session.getInstance().getDataset();
        // The point name entered in uiName comes back on the restored statement.
        assertEquals("R1", ((OdonataStatement) dataset.getItems().get(0)).getTrackingPoint());
        assertEquals(200001, ((OdonataStatement) dataset.getItems().get(0)).getCd_nom());

        // Quit in the result step: the same results are back, behaviour shares included.
        Ui.await(() -> Session.getInstance().getDataContext().getReferences().size() == 3);
        Ui.fx(() -> {
            ((Button) Ui.node(body(), "uiProceed")).fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXDefaultProcessingPane);
        // Indicators cleared once saved leave no saved list to bring them back.
        final java.util.Set chosen = new java.util.HashSet<>(Session.getInstance().getProcessContext().getIndicators());
        awaitSaved("indicators.txt", "I10");
        Ui.fx(() -> {
            Session.getInstance().getProcessContext().getIndicators().clear();
            return null;
        });
        // Clearing the list is expected to delete indicators.txt, not to leave it empty.
        Ui.await(() -> {
            try (Stream<Path> files = Files.walk(RhomeoCore.RESTORATION_FOLDER)) {
                return files.noneMatch(p -> p.getFileName().toString().equals("indicators.txt"));
            }
        });
        // addAll returns a boolean, so it fits Ui.fx's Callable without a trailing return.
        Ui.fx(() -> Session.getInstance().getProcessContext().getIndicators().addAll(chosen));
        Ui.fx(() -> {
            WizardTest.button(body(), "Lancer le calcul").fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXDefaultResultPane);
        // The result count is kept to compare with the restored results after the restart.
        final int results = Session.getInstance().getResults().size();
        // The restart waits until results.json holds behaviorIndex, so the behaviour shares are
        // part of what is restored.
        awaitSaved("results.json", "behaviorIndex");
        Ui.restart();
        Ui.await(() -> body() instanceof FXDefaultResultPane);
        assertEquals(WorkflowStep.RESULT, Session.getInstance().getWorkflowStep());
        assertEquals(results, Session.getInstance().getResults().size());

        // Back to the dashboard: the next start shows the dashboard.
        Ui.fx(() -> Session.getInstance().requestWorkflowStep(null));
        // Nothing is polled for the dashboard state, so a fixed pause gives it time to be saved
        // before the restart.
        Thread.sleep(500);
        Ui.restart();
        Ui.await(() -> body() instanceof FXDashboardPane);
        assertNull(Session.getInstance().getWorkflowStep());

        // An edition whose site is gone is refused at the start, and its state is not kept.
        Ui.fx(() -> {
            ((ComboBox<String>) Ui.node(Ui.wizard, "uiSitesList")).setValue("Étang restauré");
            WizardTest.button(Ui.wizard, "P06").fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXDatasetPane);
        // The state folder of this new edition is kept, to compare with the folder in use after
        // the next start.
        final Path refused = Session.getInstance().getBean(StateManager.class).getFolder();
        // A pause so the new edition's state is written before its site goes away.
        Thread.sleep(500);
        // The site is deleted while its edition is open, so the saved edition refers to a site
        // that no longer exists at the next start.
        Session.getInstance().getBean(SiteRepository.class).delete("Étang restauré");
        Ui.restart();
        Ui.await(() -> body() instanceof FXDashboardPane);
        // A different state folder after the restart shows that the refused edition's state is not
        // the one in use.
        assertNotEquals(refused, Session.getInstance().getBean(StateManager.class).getFolder());
    }
}
