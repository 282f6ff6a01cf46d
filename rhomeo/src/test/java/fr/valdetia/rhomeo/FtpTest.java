/*
 * Starts an Apache FtpServer on the loopback, on a port the system picks, with one user allowed to
 * write and a home folder holding a temporary copy of the sample folder. An Ftplet answers 550 to
 * any command whose argument equals the refused field, so a test can make a single file fail to
 * transfer. The tests point the CALCULETTE access at this server. They check the FTP configuration
 * pane, listing and installing reference versions, installing a missing table when a protocol
 * starts, and publishing dashboard results. The server is stopped once, after all tests.
 */
package fr.valdetia.rhomeo;

import com.vividsolutions.jts.geom.MultiPolygon;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.DashboardResultsManager;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.data.reference.OdonataHabitatReference;
import fr.valdetia.rhomeo.core.data.reference.OdonataHabitatReferenceDescription;
import fr.valdetia.rhomeo.core.data.site.SiteImpl;
import fr.valdetia.rhomeo.core.preferences.ftp.FTPAccess;
import fr.valdetia.rhomeo.core.preferences.ftp.FTPPreferences;
import fr.valdetia.rhomeo.core.result.ResultStorage;
import fr.valdetia.rhomeo.fx.FXProtocolReferencesPane;
import fr.valdetia.rhomeo.preferences.FXFTPConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The CALCULETTE access point on an FTP server of this JVM, bound to the loopback, serving a copy
 * of the sample folder stubs/ftp.
 */
public class FtpTest {

    static FtpServer server;
    /**
     * The real port, read back after start, since the listener is created with port 0.
     */
    static int port;
    /**
     * Home folder of the FTP user, created under the configuration path.
     */
    static Path root;
    /** A file name the server refuses to send or receive, if any. */
    static volatile String refused;

    @BeforeAll
    static void start() throws Exception {
        Ui.start();
        root = Files.createTempDirectory(RhomeoCore.CONFIGURATION_PATH, "ftp");
        // Relative to the process's working directory.
        final Path source = Paths.get("../stubs/ftp");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : files.collect(Collectors.toList())) {
                // Files.walk lists a folder before its contents, so each directory exists before
                // its files are copied. The source folder itself relativizes to an empty path and
                // maps to root.
                final Path target = root.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        final FtpServerFactory factory = new FtpServerFactory();
        final ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        final BaseUser user = new BaseUser();
        user.setName("rhomeo");
        user.setPassword("secret");
        user.setHomeDirectory(root.toString());
        // Write permission lets publication upload files.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        factory.getFtplets().put("refuse", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, java.io.IOException {
                // Every command's argument is compared, so a refused name blocks listing checks as
                // well as downloads and uploads. Returning SKIP after the 550 reply keeps the
                // command from running. While refused is null, equals never matches.
                if (request.getArgument() != null && request.getArgument().equals(refused)) {
                    session.write(new DefaultFtpReply(550, "Refusé"));
                    return FtpletResult.SKIP;
                }
                return super.beforeCommand(session, request);
            }
        });
        server = factory.createServer();
        server.start();
        // The cast gives access to the listener, which knows the port actually bound.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void accessIsSetAndTestedFromItsPane() throws Exception {
        // First a wrong password, which must give the connection-failure alert, then the right
        // one, which must give the success alert; save then stores the access.
        final FXFTPConfiguration pane = Session.getInstance().createPrototype(FXFTPConfiguration.class);
        Ui.fx(() -> {
            ((ComboBox<FTPPreferences.ACCESS_POINTS>) Ui.field(pane, "uiAccess")).setValue(FTPPreferences.ACCESS_POINTS.CALCULETTE);
            ((TextField) Ui.field(pane, "uiURL")).setText("127.0.0.1");
            ((Spinner<Integer>) Ui.field(pane, "uiPort")).getValueFactory().setValue(port);
            ((TextField) Ui.field(pane, "uiDir")).setText("calculette");
            ((TextField) Ui.field(pane, "uiLogin")).setText("rhomeo");
            ((PasswordField) Ui.field(pane, "uiPassword")).setText("faux");
            ((Button) Ui.field(pane, "uiTest")).fire();
            return null;
        });
        Ui.await(() -> Ui.ALERTS.contains("Impossible de se connecter au service FTP"));
        Ui.fx(() -> {
            ((PasswordField) Ui.field(pane, "uiPassword")).setText("secret");
            ((Button) Ui.field(pane, "uiTest")).fire();
            return null;
        });
        Ui.await(() -> Ui.ALERTS.contains("Connexion établie avec succès !"));
        Ui.fx(() -> {
            pane.save();
            return null;
        });
        final FTPAccess access = Session.getInstance().getBean(FTPPreferences.class).getAccess(FTPPreferences.ACCESS_POINTS.CALCULETTE);
        // The saved access keeps the typed password and the picked port.
        assertEquals("secret", access.getPassword());
        assertEquals(port, access.getPort());
    }

    /**
     * Sets the CALCULETTE access directly, without the pane. Each test that uses the server calls
     * this first, so it does not rely on the order the tests run in.
     */
    static void useServer() throws Exception {
        final FTPAccess access = Session.getInstance().getBean(FTPPreferences.class).getAccess(FTPPreferences.ACCESS_POINTS.CALCULETTE);
        access.setAdress("127.0.0.1");
        access.setPort(port);
        access.setWorkingDir("calculette");
        access.setLogin("rhomeo");
        access.setPassword("secret");
    }

    @Test
    void referenceVersionsAreListedInstalledAndUninstalledFromTheServer() throws Exception {
        useServer();
        final OdonataHabitatReferenceDescription desc = Session.getInstance().getBean(OdonataHabitatReferenceDescription.class);
        final ReferenceManager<OdonataHabitatReference> manager = ReferenceManager.getOrCreate(desc);
        final Path local = RhomeoCore.REFERENCE_PATH.resolve(desc.getName()).normalize();
        // Removes the local copy of 1.0, so at the start 1.0 is only on the server.
        Files.deleteIfExists(local.resolve("1.0.csv"));
        // Version 2.0 on the server is a copy of 1.0.
        Files.write(root.resolve("referentiels/odo_habitats/2.0.csv"), Files.readAllBytes(root.resolve("referentiels/odo_habitats/1.0.csv")));
        // A listed file that the server refuses to send is not offered.
        Files.write(root.resolve("referentiels/odo_habitats/3.0.csv"), Files.readAllBytes(root.resolve("referentiels/odo_habitats/1.0.csv")));
        // Version 3.0 is listed on the server but refused, so the refresh must leave it out and
        // the distant set must be exactly 1.0 and 2.0.
        refused = "3.0.csv";
        final Task<ReferenceManager> refresh = manager.refresh();
        refresh.run();
        refresh.get();
        refused = null;
        // The refusal is reset and 3.0 removed, so later listings only see real versions.
        Files.delete(root.resolve("referentiels/odo_habitats/3.0.csv"));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(new Version("1.0"), new Version("2.0"))), manager.getDistantVersions());

        // A version gone from the server is not installed.
        Files.delete(root.resolve("referentiels/odo_habitats/2.0.csv"));
        // Version 2.0 is still in the distant set but gone from the server; installing it must
        // fail and leave neither an installed version nor a local file.
        final Task failed = manager.install(new Version("2.0"));
        failed.run();
        assertThrows(Exception.class, failed::get);
        assertFalse(manager.getInstalledVersions().contains(new Version("2.0")));
        assertFalse(Files.exists(local.resolve("2.0.csv")));

        // The references pane installs, then uninstalls, a version.
        final FXProtocolReferencesPane<?> pane = Ui.fx(() -> {
            final FXProtocolReferencesPane<?> p = new FXProtocolReferencesPane<>(desc);
            final javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setScene(new javafx.scene.Scene(p, 500, 200));
            stage.show();
            return p;
        });
        // After the pane's own refresh, only 1.0 remains on the server and nothing is installed,
        // so one row is expected.
        Ui.await(() -> pane.getItems().size() == 1);
        Ui.fx(() -> {
            ((Button) pane.lookupAll(".button").stream().filter(b -> "Installer".equals(((Button) b).getText())).findFirst().get()).fire();
            return null;
        });
        // Waits for both the manager's installed list and the pane's refreshed button label.
        Ui.await(() -> manager.getInstalledVersions().contains(new Version("1.0")) && pane.lookupAll(".button").stream().anyMatch(b -> "Désinstaller".equals(((Button) b).getText())));
        // The installed version 1.0 must give two values.
        assertEquals(3, manager.getValues(new Version("1.0")).size() + 1);
        Ui.fx(() -> {
            ((Button) pane.lookupAll(".button").stream().filter(b -> "Désinstaller".equals(((Button) b).getText())).findFirst().get()).fire();
            return null;
        });
        Ui.await(() -> !manager.getInstalledVersions().contains(new Version("1.0")));
    }

    @Test
    void startingAProtocolOffersTheNewestVersionOfAMissingTable() throws Exception {
        useServer();
        Ui.installReferences();
        final OdonataHabitatReferenceDescription desc = Session.getInstance().getBean(OdonataHabitatReferenceDescription.class);
        // After the full reference install, the installed copy of 1.0 is deleted, so this table
        // has no installed version when P06 starts.
        Files.delete(RhomeoCore.REFERENCE_PATH.resolve(desc.getName()).normalize().resolve("1.0.csv"));
        final SiteImpl site = new SiteImpl((MultiPolygon) new com.vividsolutions.jts.io.WKTReader().read(
                "MULTIPOLYGON(((940000 6450000, 940500 6450000, 940500 6450500, 940000 6450500, 940000 6450000)))"));
        site.setName("Mare aux libellules");
        site.setCountyCode("38");
        site.setZoneType("5");
        site.setOdonateType("cont");
        Session.getInstance().getBean(fr.valdetia.rhomeo.core.data.site.SiteRepository.class).create(site);
        Ui.fx(() -> {
            ((ComboBox<String>) Ui.node(Ui.wizard, "uiSitesList")).setValue("Mare aux libellules");
            WizardTest.button(Ui.wizard, "P06").fire();
            return null;
        });
        // Starting the protocol must install the table from the server and set version 1.0 in the
        // data context; the await polls until it does.
        Ui.await(() -> new Version("1.0").equals(Session.getInstance().getDataContext().getReferences().get(OdonataHabitatReference.class)));
        assertTrue(ReferenceManager.getOrCreate(desc).getInstalledVersions().contains(new Version("1.0")));
        // An alert announcing the missing table must have been raised.
        assertTrue(Ui.ALERTS.stream().anyMatch(a -> a.startsWith("Aucune version du référentiel suivant n'est installée")));
        // Returns the wizard to the dashboard.
        Ui.fx(() -> Session.getInstance().requestWorkflowStep(null));
    }

    @Test
    void dashboardValuesArePublished() throws Exception {
        useServer();
        final SiteImpl site = new SiteImpl((MultiPolygon) new com.vividsolutions.jts.io.WKTReader().read(
                "MULTIPOLYGON(((920000 6450000, 920500 6450000, 920500 6450500, 920000 6450500, 920000 6450000)))"));
        site.setName("Prairie publiée");
        site.setCountyCode("38");
        Session.getInstance().getBean(fr.valdetia.rhomeo.core.data.site.SiteRepository.class).create(site);
        final DashboardResultsManager manager = Session.getInstance().getBean(DashboardResultsManager.class);
        // One unpublished result for indicator I11 in 2016.
        final DashboardResultItem item = new DashboardResultItem(2016, "Prairie publiée", "I11", 1.5, false);
        manager.addDashboardResultsItems(Collections.singletonList(item));
        // The stored results of the value.
        final Path stored = RhomeoCore.RESULT_PATH.resolve(fr.valdetia.rhomeo.core.util.GeometryUtils.getSha1(site.getGeometry())).resolve("I11").resolve("2016");
        Files.createDirectories(stored);
        Files.write(stored.resolve("results.csv"), "name;value;year\nI11;1.5;2016\n".getBytes());
        Files.write(stored.resolve("metadata.json"), "{}".getBytes());

        // A file the server refuses fails the publication.
        refused = "results.csv";
        final FTPClient refusing = Session.getInstance().connectResultFTP();
        try {
            assertThrows(java.io.IOException.class, () -> manager.publishResults(site, manager.getDashboardResultsForSite(site), refusing));
        } finally {
            refused = null;
            refusing.disconnect();
        }
        assertFalse(manager.getDashboardResultsForSite(site).get(0).isPublished());

        // A new client is connected for the successful publication, since the first one has been
        // disconnected.
        final FTPClient ftp = Session.getInstance().connectResultFTP();
        try {
            manager.publishResults(site, manager.getDashboardResultsForSite(site), ftp);
        } finally {
            ftp.disconnect();
        }
        assertTrue(manager.getDashboardResultsForSite(site).get(0).isPublished());
        // Published files sit under calculette, then the county code, then the geometry's SHA-1.
        // That folder holds site.geojson with the site's name and, somewhere below, results.csv;
        // history.log sits at the calculette root.
        final Path siteDir = root.resolve("calculette/38").resolve(fr.valdetia.rhomeo.core.util.GeometryUtils.getSha1(site.getGeometry()));
        assertTrue(new String(Files.readAllBytes(siteDir.resolve("site.geojson")), "UTF-8").contains("Prairie publiée"));
        try (Stream<Path> files = Files.walk(siteDir)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().equals("results.csv")));
        }
        assertTrue(Files.exists(root.resolve("calculette/history.log")));
    }
}
