/*
 * Drives the dashboard menu of a started wizard through its controls, found by id, and checks the
 * outcome in the site repository, the dashboard results manager, the recorded alerts and the
 * exported files. Both tests share the wizard and a temporary folder set up once in start. Form
 * input is done inside Ui.fx blocks, each yielding a value, often null. Long steps are awaited by
 * polling a condition with Ui.await. The first test creates sites from KML and shapefile contours
 * and checks the refusals. The second test takes one site through selection, renaming, export,
 * metadata, protocol start and deletion.
 */
package fr.valdetia.rhomeo;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.data.DashboardResultsManager;
import fr.valdetia.rhomeo.core.data.county.County;
import fr.valdetia.rhomeo.core.data.site.SiteImpl;
import fr.valdetia.rhomeo.core.data.site.SiteRepository;
import fr.valdetia.rhomeo.core.list.HumidZoneType;
import fr.valdetia.rhomeo.core.preferences.net.InspireCommun;
import fr.valdetia.rhomeo.core.util.ExportUtils;
import fr.valdetia.rhomeo.fx.FXDashboardMenuPane;
import fr.valdetia.rhomeo.fx.FXDashboardPane;
import fr.valdetia.rhomeo.fx.FXInspireSiteMeta;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;
import fr.valdetia.rhomeo.fx.edition.FXDatasetPane;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;

import org.geotoolkit.data.shapefile.ShapefileFeatureStore;
import org.geotoolkit.data.kml.xml.KmlReader;
import org.geotoolkit.feature.Feature;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Site management from the dashboard, through its controls.
 */
public class DashboardTest {

    /**
     * Shared by both tests, so sites created by one test stay in the repository the other sees.
     */
    static FXRhomeoWizard wizard;
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        wizard = Ui.start();
        // Created under the configuration path; it holds the written KML and every exported file.
        dir = Files.createTempDirectory(RhomeoCore.CONFIGURATION_PATH, "dashboard");
    }

    static FXDashboardMenuPane menu() {
        // The menu is the top of the dashboard pane placed at the centre of the wizard's uiBody;
        // the casts fail if another step is shown, so this is called again after leaving a
        // protocol.
        return Ui.fx(() -> (FXDashboardMenuPane) ((FXDashboardPane) ((BorderPane) Ui.node(wizard, "uiBody")).getCenter()).getTop());
    }

    static Path kml() throws Exception {
        final Path kml = dir.resolve("marais.kml");
        // One placemark with three extended data fields and a closed ring of five longitude and
        // latitude points, the last equal to the first.
        Files.write(kml, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
                + "<name>Marais du Lac</name><ExtendedData><Data name=\"REFERENT\"><value>Jean</value></Data>"
                + "<Data name=\"COUNTY\"><value>38</value></Data><Data name=\"TYPE\"><value>5</value></Data></ExtendedData>"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>5.70,45.10 5.72,45.10 5.72,45.12 5.70,45.12 5.70,45.10"
                + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>").getBytes("UTF-8"));
        return kml;
    }

    /**
     * Creates a site from the form: the contour as the import leaves it, the other fields typed.
     */
    static void createFromForm(final FXDashboardMenuPane menu, final String name, final MultiPolygon contour) throws Exception {
        // The new site toggle is selected before the fields are filled. The contour goes straight
        // into the menu's geomToAdd property rather than through an import, then the create button
        // is fired.
        Ui.fx(() -> {
            ((ToggleButton) Ui.node(menu, "uiNewSiteToggleBtn")).setSelected(true);
            ((TextField) Ui.node(menu, "uiNameSiteTxt")).setText(name);
            ((TextField) Ui.node(menu, "uiReferentSiteTxt")).setText("Jean");
            ((ComboBox<County>) Ui.node(menu, "uiDepartmentSiteComboBox")).setValue(new County("38", "Isère"));
            ((ComboBox<HumidZoneType>) Ui.node(menu, "uiTypeZhSiteComboBox")).getSelectionModel().select(HumidZoneType.BORDURES_COURS_EAU);
            ((ObjectProperty<MultiPolygon>) Ui.field(menu, "geomToAdd")).set(contour);
            ((Button) Ui.node(menu, "uiCreateSiteBtn")).fire();
            return null;
        });
    }

    @Test
    void createSitesFromKmlAndShapefileContours() throws Exception {
        final FXDashboardMenuPane menu = menu();
        final SiteRepository repo = Session.getInstance().getBean(SiteRepository.class);
        // KML: WGS84 longitude and latitude, reprojected to EPSG:2154, with its attributes.
        final Task<Feature> kmlTask = Ui.call(menu, "choose", kml().toUri());
        kmlTask.run();
        final Feature kmlFeature = kmlTask.get();
        assertEquals("Marais du Lac", kmlFeature.getPropertyValue("name"));
        assertEquals("38", kmlFeature.getPropertyValue("COUNTY"));
        final Polygon contour = (Polygon) kmlFeature.getDefaultGeometryProperty().getValue();
        // The centroid must fall within 5000 of the expected projected coordinates on each axis,
        // which shows that the KML's longitude and latitude were reprojected.
        assertEquals(914000, contour.getCentroid().getX(), 5000);
        assertEquals(6446000, contour.getCentroid().getY(), 5000);
        // The form's contour property holds a MultiPolygon, so the imported polygon is wrapped as
        // a one-element collection.
        final MultiPolygon multi = contour.getFactory().createMultiPolygon(new Polygon[]{contour});

        createFromForm(menu, "Marais du Lac", multi);
        final Site created = repo.findOne("Marais du Lac");
        assertEquals("38", created.getCountyCode());
        assertEquals("5", created.getZoneType());
        // equalsTopo compares shapes regardless of vertex order or start point.
        assertTrue(created.getGeometry().equalsTopo(multi));

        // A site created in this run is chosen again; an unchanged form asks nothing.
        final int alerts = Ui.ALERTS.size();
        // After a second site is created, switching back to the first one must fill the form with
        // its values and raise no unsaved-changes alert.
        createFromForm(menu, "Marais du Bas", multi);
        Ui.fx(() -> {
            ((ComboBox<String>) Ui.node(menu, "uiSitesList")).setValue("Marais du Lac");
            assertEquals("Marais du Lac", ((TextField) Ui.node(menu, "uiNameSiteTxt")).getText());
            return null;
        });
        assertFalse(Ui.ALERTS.subList(alerts, Ui.ALERTS.size()).stream().anyMatch(a -> a.contains("ne sont pas enregistrées")));

        // A taken name and a missing contour are refused with the code's messages.
        createFromForm(menu, "Marais du Lac", multi);
        // A second creation under the same name must raise the duplicate-name alert.
        Ui.await(() -> Ui.ALERTS.contains("Un site nommé Marais du Lac existe déjà."));
        // A null contour must raise the missing-contour alert and create nothing.
        createFromForm(menu, "Sans contour", null);
        Ui.await(() -> Ui.ALERTS.contains("Un contour doît avoir été importé pour créer un nouveau site."));
        assertNull(repo.findOne("Sans contour"));
        // Leaves the form after the refused creations.
        Ui.fx(() -> Ui.call(menu, "cancel"));

        // Shapefile with its .prj: the one feature comes back in EPSG:2154.
        final File shp = dir.resolve("site.shp").toFile();
        // The site created above is written as a shapefile and imported back through the same
        // choose path; its name comes back under the upper-case attribute NAME.
        ExportUtils.writeShp(created, shp);
        final Task<Feature> shpTask = Ui.call(menu, "choose", shp.toURI());
        shpTask.run();
        assertEquals("Marais du Lac", shpTask.get().getPropertyValue("NAME"));
        // The area must match within 1e-3, so the projected contour survives the write and read
        // unchanged.
        assertEquals(multi.getArea(), ((Geometry) shpTask.get().getDefaultGeometryProperty().getValue()).getArea(), 1e-3);
    }

    @Test
    void selectRenameExportDocumentStartAndDeleteSite() throws Exception {
        final SiteRepository repo = Session.getInstance().getBean(SiteRepository.class);
        final DashboardResultsManager results = Session.getInstance().getBean(DashboardResultsManager.class);
        // A 500 by 500 square in projected coordinates, created directly in the repository without
        // the form.
        final SiteImpl site = new SiteImpl((MultiPolygon) new com.vividsolutions.jts.io.WKTReader().read(
                "MULTIPOLYGON(((900000 6450000, 900500 6450000, 900500 6450500, 900000 6450500, 900000 6450000)))"));
        site.setName("Tourbière");
        site.setCountyCode("38");
        site.setZoneType("5");
        site.setOdonateType("cont");
        site.setOrthoptereType("alpin_ma");
        site.setReferent("Marie");
        repo.create(site);
        // One dashboard result keyed by the site name, used to check that results follow a rename
        // and go on deletion.
        results.addDashboardResultsItems(Collections.singletonList(new DashboardResultItem(2016, "Tourbière", "I02", 7.5, false)));

        // Selecting the site fills the form and enables its compatible protocols.
        final FXDashboardMenuPane menu = menu();
        Ui.fx(() -> {
            ((ComboBox<String>) Ui.node(menu, "uiSitesList")).setValue("Tourbière");
            assertEquals("Marie", ((TextField) Ui.node(menu, "uiReferentSiteTxt")).getText());
            // Only the first word of the combo's displayed value is compared, the stored
            // orthoptera code.
            assertEquals("alpin_ma", ((ComboBox<?>) Ui.node(menu, "uiZbOrthoSiteComboBox")).getValue().toString().split(" ")[0]);
            // Every protocol button must be enabled for this site; the button text labels any
            // failure.
            wizard.lookupAll(".protocol-button").forEach(b -> assertFalse(b.isDisabled(), ((Button) b).getText()));
            ((ToggleButton) Ui.node(menu, "uiInfoSiteToggleBtn")).setSelected(true);
            assertTrue(((BorderPane) Ui.node(menu, "uiSiteInfoPane")).isVisible());
            // The contour shows in a map window.
            ((Button) Ui.node(menu, "uiImportContourBtn")).fire();
            // Looks among all open windows for one whose scene holds an FXMap node, fails if there
            // is none, and closes it so it stays out of later lookups.
            final javafx.stage.Window map = javafx.stage.Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot().lookup(".root") != null
                            && !w.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof org.geotoolkit.gui.javafx.render2d.FXMap).findAny().isEmpty())
                    .findFirst().orElseThrow(AssertionError::new);
            ((javafx.stage.Stage) map).close();
            return null;
        });

        // Rename: the dashboard results follow the site.
        Ui.fx(() -> {
            ((ToggleButton) Ui.node(menu, "uiEditSelectedSiteToggleBtn")).setSelected(true);
            ((TextField) Ui.node(menu, "uiNameSiteTxt")).setText("Tourbière haute");
            ((Button) Ui.node(menu, "uiCreateSiteBtn")).fire();
            return null;
        });
        assertNull(repo.findOne("Tourbière"));
        final Site renamed = repo.findOne("Tourbière haute");
        // The result added under the old name is found through the renamed site.
        assertEquals(1, results.getDashboardResultsForSite(renamed).size());

        // Downloads from the download button, each read back.
        final File zip = dir.resolve("site.zip").toFile(), kml = dir.resolve("site.kml").toFile(), shp = dir.resolve("export.shp").toFile();
        // Fires the same download button three times. Each firing goes through runLater rather
        // than Ui.fx, and Ui.chooseFile answers the save dialog from the test thread with that
        // round's target path.
        for (File f : new File[]{zip, kml, shp}) {
            javafx.application.Platform.runLater(() -> ((Button) Ui.node(menu, "uiDownloadSelectedSiteBtn")).fire());
            Ui.chooseFile("Enregistrer Tourbière haute.zip", f.toPath());
            Ui.await(() -> f.exists());
        }
        Thread.sleep(500);
        try (FileSystem fs = RhomeoCore.toZipFileSystem(zip.toPath())) {
            // The archive must hold the shapefile and the KML, both named after the site, and the
            // site JSON file.
            assertTrue(Files.exists(fs.getPath("Tourbière haute.shp")) && Files.exists(fs.getPath("Tourbière haute.kml")) && Files.exists(fs.getPath(ExportUtils.SITE_JSON)));
        }
        final KmlReader reader = new KmlReader();
        reader.setInput(kml.toURI());
        assertEquals("Tourbière haute", reader.read().getAbstractFeature().getPropertyValue("name"));
        // The store is closed by the try block; only the first feature is read, and its REFERENT
        // attribute checked.
        try (ShapefileFeatureStore store = new ShapefileFeatureStore(shp.toURI())) {
            final Feature f = store.createSession(false).getFeatureCollection(org.geotoolkit.data.query.QueryBuilder.all(store.getName())).iterator().next();
            assertEquals("Marie", f.getPropertyValue("REFERENT"));
        }

        // INSPIRE metadata of the site, saved then shown again.
        Ui.fx(() -> {
            // The metadata is saved from one instance and read back into a second one created the
            // same way, so the test checks what was stored and not just the first instance's
            // fields.
            final FXInspireSiteMeta meta = Session.getInstance().createPrototype(FXInspireSiteMeta.class);
            meta.setSiteName("Tourbière haute");
            ((TextField) Ui.field(meta, "uiIntitule")).setText("Suivi de la tourbière");
            ((DatePicker) Ui.field(meta, "uiDateDebut")).setValue(LocalDate.of(2016, 3, 1));
            meta.save();
            final FXInspireSiteMeta again = Session.getInstance().createPrototype(FXInspireSiteMeta.class);
            again.setSiteName("Tourbière haute");
            again.restorePrefFromSite();
            assertEquals("Suivi de la tourbière", ((TextField) Ui.field(again, "uiIntitule")).getText());
            assertEquals(LocalDate.of(2016, 3, 1), ((DatePicker) Ui.field(again, "uiDateDebut")).getValue());
            return null;
        });

        // Start a protocol: the wizard goes to the dataset step with the site and protocol shown.
        Ui.fx(() -> {
            // Fires the P07 button if there is one; the map is used only for that side effect, and
            // if no such button exists the await below fails.
            wizard.lookupAll(".protocol-button").stream().filter(b -> "P07".equals(((Button) b).getText())).findFirst().map(b -> {
                ((Button) b).fire();
                return b;
            });
            return null;
        });
        Ui.await(() -> ((BorderPane) Ui.node(wizard, "uiBody")).getCenter() instanceof FXDatasetPane);
        Ui.fx(() -> {
            assertEquals(WorkflowStep.DATASET, Session.getInstance().getWorkflowStep());
            assertEquals("Tourbière haute", ((Label) Ui.node(wizard, "uiSelectedSiteLbl")).getText());
            assertEquals("P07", ((Label) Ui.node(wizard, "uiSelectedProtocolLbl")).getText());
            // Returns the wizard to the dashboard, so the menu can be looked up again.
            Session.getInstance().requestWorkflowStep(null);
            return null;
        });

        // Delete: the site and its results go.
        final FXDashboardMenuPane back = menu();
        Ui.fx(() -> {
            ((ComboBox<String>) Ui.node(back, "uiSitesList")).setValue("Tourbière haute");
            ((ToggleButton) Ui.node(back, "uiInfoSiteToggleBtn")).setSelected(true);
            ((Button) Ui.node(back, "uiDeleteSelectedSiteBtn")).fire();
            return null;
        });
        assertNull(repo.findOne("Tourbière haute"));
        // The results are queried through the renamed site object, which is still held after its
        // deletion.
        assertTrue(results.getDashboardResultsForSite(renamed).isEmpty());
    }
}
