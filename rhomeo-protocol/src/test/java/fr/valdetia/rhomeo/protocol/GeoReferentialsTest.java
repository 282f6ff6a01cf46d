/*
 * Checks that a site's geographic referentials are listed and downloaded from a WFS served
 * locally. Setup reuses the shared context and site of ProtocolJobsTest. It then starts a Python
 * CGI server over the stub WFS directory and points the WFS URL preference at it. The test reads
 * the 2016 referential first from the server and then from the downloaded copy.
 */
package fr.valdetia.rhomeo.protocol;

import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.data.reference.GeoReferential;
import fr.valdetia.rhomeo.core.data.reference.GeoReferentials;
import fr.valdetia.rhomeo.core.preferences.net.NetPreferences;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The geographic referentials of a site from the sample WFS of stubs/wfs, served by MapServer
 * behind a CGI server on the loopback.
 */
public class GeoReferentialsTest {

    static Process server;

    @BeforeAll
    static void start() throws Exception {
        // The whole class is skipped, not failed, when the mapserv executable is absent.
        Assumptions.assumeTrue(new File("/usr/bin/mapserv").canExecute(), "MapServer is not installed");
        ProtocolJobsTest.start();
        final int port;
        // The system picks a free port, and the socket is closed so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Output and errors both go to target/wfs-server.log, which shows why the server did not
        // answer.
        server = new ProcessBuilder("python3", "-m", "http.server", "--cgi", "--bind", "127.0.0.1", String.valueOf(port))
                .directory(new File("../stubs/wfs")).redirectErrorStream(true).redirectOutput(new File("target/wfs-server.log")).start();
        ProtocolJobsTest.context.getBean(NetPreferences.class).setPreference(NetPreferences.WFS_URL, "http://127.0.0.1:" + port + "/cgi-bin/wfs");
        // Polls up to 50 times, 100 ms apart, for about five seconds. If the port never accepts a
        // connection, setup still returns and the test runs against a server that may not be up.
        for (int i = 0; i < 50; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() {
        // server stays null when the assumption skipped setup before the process started.
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    void layersAreListedAndDownloaded() throws Exception {
        final GeoReferentials georefs = ProtocolJobsTest.context.getBean(GeoReferentials.class);
        final List<GeoReferential> refs = georefs.getReferentials(ProtocolJobsTest.site);
        // get throws when the list holds no 2016 referential, which fails the test at this line.
        final GeoReferential year2016 = refs.stream().filter(r -> r.getYear() == 2016).findFirst().get();
        // All four layers must be reported available on the WFS for 2016 before the download is
        // tried.
        assertTrue(year2016.zoneHydroWFS().get() && year2016.rpgWFS().get() && year2016.tacheArtifWFS().get() && year2016.tacheUrbaineWFS().get());

        georefs.downloadReferential(ProtocolJobsTest.site, 2016);
        final GeoReferential local = georefs.getLocalReferential(ProtocolJobsTest.site, 2016);
        assertTrue(local.zoneHydroLocal().get() && local.rpgLocal().get() && local.tacheArtifLocal().get() && local.tacheUrbaineLocal().get());
        // Only the hydrographic zone near the site, and the artificial patch inside it, are kept.
        assertEquals(1, local.getFeatureCollection(GeoReferentials.TYPE_ZONE_HYDRO, null).size());
        assertEquals(1, local.getFeatureCollection(GeoReferentials.TYPE_TACHE_ARTIF, null).size());

    }
}
