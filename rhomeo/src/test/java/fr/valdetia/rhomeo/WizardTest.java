/*
 * Takes one P07 edition through the wizard from the dashboard to the finalization and back. A site
 * is stored once before the test. The test then picks it, enters two statements for a point, edits
 * a cell, adds and deletes a point, validates, exports and imports CSV, and saves the model
 * archive. It goes on to run the calculation, export the results and add them to the dashboard,
 * whose details it opens. UI actions run on the FX thread through Ui.fx, and each change of pane
 * is awaited. Actions that open a native file chooser are queued with Platform.runLater, so the
 * test thread stays free to answer the chooser through Ui.chooseFile.
 */
package fr.valdetia.rhomeo;

import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.api.result.IndicatorValuesByYearItem;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.data.DashboardResultsManager;
import fr.valdetia.rhomeo.core.data.site.SiteImpl;
import fr.valdetia.rhomeo.core.data.site.SiteRepository;
import fr.valdetia.rhomeo.fx.FXDashboardMenuPane;
import fr.valdetia.rhomeo.fx.FXDashboardPane;
import fr.valdetia.rhomeo.fx.FXDefaultProcessingPane;
import fr.valdetia.rhomeo.fx.FXDefaultResultPane;
import fr.valdetia.rhomeo.fx.FXFinalizationPane;
import fr.valdetia.rhomeo.fx.FXFullSpecificResultPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;
import fr.valdetia.rhomeo.fx.edition.FXDatasetPane;
import fr.valdetia.rhomeo.fx.edition.PropertyColumn;
import fr.valdetia.rhomeo.protocol.p07.HabitatAmp;
import fr.valdetia.rhomeo.protocol.p07.P07Statement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A protocol edition from the dashboard to the finalization, through the wizard's controls.
 */
public class WizardTest {

    static FXRhomeoWizard wizard;

    /**
     * Runs once for the class: it starts or reuses the program, installs the reference tables and
     * stores the site the test later chooses by name.
     */
    @BeforeAll
    static void start() throws Exception {
        wizard = Ui.start();
        Ui.installReferences();
        // The site must be stored in the repository before its name can be chosen in uiSitesList.
        final SiteImpl site = new SiteImpl((MultiPolygon) new com.vividsolutions.jts.io.WKTReader().read(
                "MULTIPOLYGON(((910000 6450000, 910500 6450000, 910500 6450500, 910000 6450500, 910000 6450000)))"));
        site.setName("Mare aux crapauds");
        site.setCountyCode("38");
        site.setZoneType("5");
        Session.getInstance().getBean(SiteRepository.class).create(site);
    }

    /**
     * The pane in the wizard's body; each step of the wizard replaces it. RestoreTest also uses
     * button from this class.
     */
    static Node body() {
        return ((BorderPane) Ui.node(wizard, "uiBody")).getCenter();
    }

    static Button button(Node root, String text) {
        // The first node with style class button whose text matches exactly, in lookup order.
        // AssertionError is thrown when there is none, so a missing button fails the test at once.
        return (Button) root.lookupAll(".button").stream().filter(b -> b instanceof Button && text.equals(((Button) b).getText())).findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void amphibianEditionFromDatasetToDashboard() throws Exception {
        Ui.fx(() -> {
            ((ComboBox<String>) Ui.node(wizard, "uiSitesList")).setValue("Mare aux crapauds");
            // The protocol button shows the dataset pane asynchronously, hence the wait that
            // follows.
            button(wizard, "P07").fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXDatasetPane);

        // The dataset is taken once, and its items are counted through this reference later.
        final Dataset dataset = Session.getInstance().getDataset();
        // Statements of a point entered in the editor: header fields, then rows.
        Ui.fx(() -> {
            ((TextField) Ui.node(body(), "uiName")).setText("A");
            ((DatePicker) Ui.node(body(), "uiDate")).setValue(LocalDate.of(2016, 4, 2));
            // Typing over a choice keeps every character; a choice in the list it filters, as
            // a click makes it, is the value.
            final ComboBox<HabitatAmp> habitat = Ui.node(body(), "uiHabitatAmp");
            // typed is the first four characters of the text the converter shows for the value at
            // index 3.
            final String typed = habitat.getConverter().toString(HabitatAmp.values()[3]).substring(0, 4);
            // The value is selected first, then the popup is opened and the editor cleared, so
            // typing starts from an empty editor while a selection already exists.
            habitat.getSelectionModel().select(HabitatAmp.values()[3]);
            habitat.show();
            habitat.getEditor().clear();
            // The popup's ListView is reached through the skin, so the keys can be sent where the
            // open list receives them.
            final ListView<?> list = (ListView<?>) ((ComboBoxListViewSkin<?>) habitat.getSkin()).getPopupContent();
            for (char c : typed.toCharArray()) {
                // The open list sees the key pressed, the editor the character typed.
                list.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", c == ' ' ? KeyCode.SPACE : KeyCode.UNDEFINED, false, false, false, false));
                habitat.getEditor().insertText(habitat.getEditor().getLength(), String.valueOf(c));
            }
            // After all the keys the editor must hold the four characters whole, none taken by the
            // list's key handling.
            assertEquals(typed, habitat.getEditor().getText());
            // Selecting in the list and then hiding it stands for a click, and must make the
            // choice the value and the selection.
            list.getSelectionModel().select(habitat.getItems().indexOf(HabitatAmp.values()[3]));
            habitat.hide();
            assertEquals(HabitatAmp.values()[3], habitat.getValue());
            assertEquals(HabitatAmp.values()[3], habitat.getSelectionModel().getSelectedItem());
            // Two rows for the same point are added, and the wait below expects both in the
            // dataset.
            button(body(), "Ajouter une observation").fire();
            button(body(), "Ajouter une observation").fire();
            return null;
        });
        Ui.await(() -> dataset.getItems().size() == 2);
        // The rows as the editor's table holds them.
        final List<P07Statement> rows = Ui.fx(() -> ((fr.valdetia.rhomeo.api.ui.StatementEditor) ((BorderPane) Ui.node(body(), "uiPointEditorContainer")).getCenter()).getItems());
        Ui.fx(() -> {
            // The cell opened for typing on the new row is closed without commit.
            ((TableView) ((BorderPane) Ui.node(body(), "uiPointEditorContainer")).getCenter().lookup(".table-view")).edit(-1, null);
            // The cd_nom and number values are set through the setters, not typed; the spinner
            // later must open on the number 2 set here.
            rows.get(0).setCd_nom(300001);
            rows.get(0).setNumber(2);
            rows.get(1).setCd_nom(300002);
            rows.get(1).setNumber(1);
            ((TextField) Ui.node(body(), "uiX2")).requestFocus();
            ((TextField) Ui.node(body(), "uiX2")).setText("5.71");
            ((TextField) Ui.node(body(), "uiName")).requestFocus();
            return null;
        });
        // The second row took the header's point name and the habitat chosen in the combo.
        assertEquals("A", rows.get(1).getTrackingPoint());
        assertEquals(HabitatAmp.values()[3].getCode(), rows.get(1).getHabitatAmp());
        Ui.await(() -> "5.71".equals(rows.get(1).getCoordx2()));
        assertEquals(300002, rows.get(1).getCd_nom());
        // Both statements belong to one point, so the point list shows one entry.
        Ui.await(() -> ((TableView) ((BorderPane) Ui.node(body(), "uiPointListContainer")).getCenter()).getItems().size() == 1);

        // A number typed in a cell and ended with Tab reaches the row; no column for the
        // statement's label or description.
        final TableView<?> statements = Ui.fx(() -> (TableView<?>) ((BorderPane) Ui.node(body(), "uiPointEditorContainer")).getCenter().lookup(".table-view"));
        Ui.fx(() -> {
            // No column of the editor targets the statement's label property.
            assertTrue(statements.getColumns().stream().noneMatch(c -> "label".equals(((PropertyColumn) c).getTarget().getName())));
            return null;
        });
        // The edit is asked again until the table has laid out the cell that opens the spinner; the
        // spinner opens on the row's value, then 3 is typed and ended with Tab.
        final List<Object> opened = new ArrayList<>();
        // Each round of the wait either asks the table to edit row 0 in the number column, when no
        // spinner is laid out yet, or types 3 into the spinner and sends a released Tab. The round
        // reports success once row 0's number is 3.
        Ui.await(() -> {
            final Spinner<?> spinner = (Spinner<?>) statements.lookup(".spinner");
            if (spinner == null) {
                statements.edit(0, (TableColumn) statements.getColumns().stream().filter(c -> "number".equals(((PropertyColumn) c).getTarget().getName())).findFirst().get());
            } else {
                if (opened.isEmpty()) {
                    opened.add(spinner.getValue());
                }
                spinner.getEditor().setText("3");
                // The key as the editing cell's handler receives it.
                ((javafx.event.EventHandler<KeyEvent>) Ui.field(statements.getColumns().get(0), "KEY_HANDLER"))
                        .handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.TAB, false, false, false, false));
            }
            return rows.get(0).getNumber() == 3;
        });
        // The spinner opened on 2, the value set on row 0 before editing.
        assertEquals(2, opened.get(0));
        assertEquals(3, rows.get(0).getNumber());

        // A point added then deleted from the point table.
        Ui.fx(() -> {
            ((TextField) Ui.node(body(), "uiName")).setText("B");
            ((DatePicker) Ui.node(body(), "uiDate")).setValue(LocalDate.of(2016, 4, 1));
            // A second point B is added with one statement, so the point list must show two
            // points.
            button(body(), "Ajouter une observation").fire();
            return null;
        });
        Ui.await(() -> ((TableView) ((BorderPane) Ui.node(body(), "uiPointListContainer")).getCenter()).getItems().size() == 2);
        Ui.fx(() -> {
            ((TableView) ((BorderPane) Ui.node(body(), "uiPointListContainer")).getCenter()).getSelectionModel().select(1);
            ((Button) Ui.node(body(), "uiDeletePoints")).fire();
            ((Button) Ui.node(body(), "uiAddPoint")).fire();
            return null;
        });
        Ui.await(() -> dataset.getItems().size() == 2);

        // Validation of the dataset.
        Ui.fx(() -> {
            ((Button) Ui.node(body(), "uiValidate")).fire();
            return null;
        });
        // Validation reports its result through the text of uiStateLabel.
        Ui.await(() -> "Jeu de données valide".equals(((Label) Ui.node(body(), "uiStateLabel")).getText()));

        // Exported to CSV, then imported back: the same statements are dropped as duplicates.
        final Path csv = RhomeoCore.CONFIGURATION_PATH.resolve("amphibiens.csv");
        // fire() is queued instead of run through Ui.fx, because the export opens a native chooser
        // that Ui.fx would wait on while only the test thread can answer it.
        javafx.application.Platform.runLater(() -> ((Button) Ui.node(body(), "uiExportDataset")).fire());
        Ui.chooseFile("Exporter le jeu de données", csv);
        // The pane stays disabled until the export task ends, and a disabled button ignores fire().
        Ui.await(() -> Files.exists(csv) && new String(Files.readAllBytes(csv), "UTF-8").contains("300002")
                && !WizardTest.button(body(), "Importer un fichier CSV").isDisabled());
        javafx.application.Platform.runLater(() -> WizardTest.button(body(), "Importer un fichier CSV").fire());
        Ui.chooseFile("Choisir le fichier CSV à importer", csv);
        // Importing the file just exported is expected to add nothing and report both statements
        // as duplicates in an alert that answerDialogs records.
        Ui.await(() -> Ui.ALERTS.contains("0 observations importées, 2 doublons ignorés."));

        // The model archive: a CSV template of the statements and the protocol's document.
        final Path model = RhomeoCore.CONFIGURATION_PATH.resolve("P07_modele.zip");
        javafx.application.Platform.runLater(() -> ((Button) Ui.node(body(), "uiDisplayDocumentation")).fire());
        Ui.chooseFile("Enregistrer P07_modele.zip", model);
        Ui.await(() -> Files.exists(model));
        // The archive is opened as a zip file system and closed by the try block.
        try (java.nio.file.FileSystem zip = RhomeoCore.toZipFileSystem(model)) {
            assertTrue(new String(Files.readAllBytes(zip.getPath("P07_modele.csv")), "UTF-8").contains("cd_nom"));
            assertTrue(Files.exists(zip.getPath("P07.pdf")));
        }

        // Processing, then results.
        Ui.await(() -> Session.getInstance().getDataContext().getReferences().size() == 3);
        Ui.fx(() -> {
            ((Button) Ui.node(body(), "uiProceed")).fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXDefaultProcessingPane);
        Ui.fx(() -> {
            button(body(), "Lancer le calcul").fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXDefaultResultPane);
        // The I11 result must equal 1.5 within 1e-9.
        assertTrue(Session.getInstance().getResults().stream().anyMatch(i -> "I11".equals(i.getSpi().getName()) && Math.abs(i.getValue().doubleValue() - 1.5) < 1e-9));
        // The results archive the export writes.
        final Path archive = RhomeoCore.CONFIGURATION_PATH.resolve("resultats.zip");
        javafx.application.Platform.runLater(() -> button(body(), "Exporter les résultats").fire());
        Ui.chooseFile("Enregistrer Mare aux crapauds.zip", archive);
        // The archive is written out whole when the export closes it.
        Ui.await(() -> Files.exists(archive) && Files.size(archive) > 100);
        try (java.nio.file.FileSystem zip = RhomeoCore.toZipFileSystem(archive); Stream<Path> files = Files.list(zip.getPath("/"))) {
            final List<String> names = files.map(p -> p.getFileName().toString()).collect(Collectors.toList());
            // The message of each assertion lists the entries found, so a failure shows what the
            // archive held.
            assertTrue(names.containsAll(java.util.Arrays.asList("results.csv", "additionalResults.csv", "inspire.csv", "metadata.txt")), names.toString());
            assertTrue(names.stream().anyMatch(n -> n.startsWith("P07_Saisie_")), names.toString());
            final List<String> inspire = Files.readAllLines(zip.getPath("inspire.csv"));
            // The header and the first data line of inspire.csv are split on
            // quote-semicolon-quote. The limit -1 keeps empty trailing fields, and both lines must
            // give the same number of fields.
            assertEquals(inspire.get(0).split("\";\"", -1).length, inspire.get(1).split("\";\"", -1).length);
        }
        Ui.fx(() -> {
            button(body(), "Étape suivante").fire();
            return null;
        });
        Ui.await(() -> body() instanceof FXFinalizationPane);

        // Added to the dashboard, then shown there by year.
        Ui.fx(() -> {
            ((Button) Ui.node(body(), "addToDashboardBtn")).fire();
            return null;
        });
        final DashboardResultsManager manager = Session.getInstance().getBean(DashboardResultsManager.class);
        // The add button becomes disabled and the site's stored results are not empty once the
        // addition is done.
        Ui.await(() -> ((Button) Ui.node(body(), "addToDashboardBtn")).isDisabled() && !manager.getDashboardResultsForSite(Session.getInstance().getDataContext().getSite()).isEmpty());
        final List<IndicatorValuesByYearItem> byYear = manager.getDashboardResultsByYear(Session.getInstance().getDataContext().getSite());
        // All the statements fall in one year, so there is a single by-year entry.
        assertEquals(1, byYear.size());
        final List<DashboardResultItem> items = manager.getDashboardResultsForSite(Session.getInstance().getDataContext().getSite());
        // The stored I11 value keeps the 1.5 computed before, under the statements' year.
        assertTrue(items.stream().anyMatch(i -> "I11".equals(i.getIndicator()) && i.getYear() == 2016 && Math.abs(i.getValue() - 1.5) < 1e-9));
        Ui.fx(() -> {
            button(body(), "Nouvelle saisie").fire();
            return null;
        });
        // Starting a new edition brings the workflow step back to null, the dashboard.
        Ui.await(() -> Session.getInstance().getWorkflowStep() == null);

        // The dashboard lists the value by year; it opens on its stored results.
        Ui.await(() -> body() instanceof FXDashboardPane && ((TableView) ((FXDashboardPane) body()).lookupAll(".table-view").stream()
                .filter(t -> !(t.getParent() instanceof FXDashboardMenuPane)).reduce((a, b) -> b).get()).getItems().size() == 1);
        Ui.fx(() -> {
            // The last table in lookup order is the result table. Its I11 column is selected on
            // row 0 before showDetails is called by reflection.
            final TableView<?> table = (TableView<?>) ((FXDashboardPane) body()).lookupAll(".table-view").stream().reduce((a, b) -> b).get();
            final TableColumn col = table.getColumns().stream().filter(c -> "I11".equals(c.getText())).findFirst().get();
            table.getSelectionModel().select(0, col);
            Ui.call(body(), "showDetails");
            // The details window is the one whose scene holds an FXFullSpecificResultPane, and it
            // must contain at least one table.
            final javafx.stage.Window details = javafx.stage.Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && !w.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof FXFullSpecificResultPane).findAny().isEmpty())
                    .findFirst().orElseThrow(AssertionError::new);
            assertFalse(details.getScene().getRoot().lookupAll(".table-view").isEmpty());
            ((javafx.stage.Stage) details).close();
            return null;
        });
    }
}
