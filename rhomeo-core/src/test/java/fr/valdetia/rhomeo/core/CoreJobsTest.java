/*
 * Integration tests that set up the EPSG database, the JavaFX toolkit and the Spring context once
 * for the whole class. They then exercise county lookup by geometry, the site shapefile
 * repository, installed reference versions, dashboard results, stored data contexts and CSV round
 * trips. Helper builders make sites with fixed attributes and contours converted from WGS84 into
 * the site CRS. The nested TestProtocol, TestIndicator and TestIndexSpi are Spring components, and
 * the data context test fetches TestProtocol from the context, so they must be registered there.
 * The tests write files on disk and use the Session singleton, which stop closes at the end.
 */
package fr.valdetia.rhomeo.core;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.AbstractProtocol;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.api.result.DefaultIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.api.result.IndicatorValuesByYearItem;
import fr.valdetia.rhomeo.core.data.DashboardResultsManager;
import fr.valdetia.rhomeo.core.data.DataContextManager;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.data.county.County;
import fr.valdetia.rhomeo.core.data.county.CountyRepository;
import fr.valdetia.rhomeo.core.data.reference.OdonataDepartmentReference;
import fr.valdetia.rhomeo.core.data.reference.OdonataDepartmentReferenceDescription;
import fr.valdetia.rhomeo.core.data.site.DuplicatedKeyException;
import fr.valdetia.rhomeo.core.data.site.SiteImpl;
import fr.valdetia.rhomeo.core.data.site.SiteRepository;
import fr.valdetia.rhomeo.core.data.site.SiteRepositoryImpl;
import fr.valdetia.rhomeo.core.util.SerializableDataContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.measure.unit.Unit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.sis.referencing.CommonCRS;
import org.geotoolkit.geometry.jts.JTS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs of the api and core part, run in the program's Spring context with a small test protocol.
 */
public class CoreJobsTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        // Runs before anything that transforms coordinates, such as contour's conversion to the
        // site CRS.
        RhomeoCore.initEpsgDB();
        try {
            // Throws IllegalStateException when the toolkit is already running, for example after
            // another test class in the same JVM started it, hence the catch.
            Platform.startup(() -> {});
        } catch (IllegalStateException e) {
            // Already started.
        }
        // This context is never closed here; stop only closes the Session.
        context = new ClassPathXmlApplicationContext(RhomeoCore.SPRING_CONTEXT_XML);
    }

    @AfterAll
    static void stop() {
        // Session.getInstance returns the shared singleton, so this closes the same session the
        // tested beans use.
        Session.getInstance().close();
    }

    /**
     * The ring repeats its first coordinate at the end, as a JTS polygon requires; square(900000,
     * 6450000, 250) spans x 900000 to 900250 and y 6450000 to 6450250 in site CRS units.
     */
    static MultiPolygon square(double x, double y, double side) {
        final GeometryFactory gf = new GeometryFactory();
        final Polygon p = gf.createPolygon(new Coordinate[]{new Coordinate(x, y), new Coordinate(x + side, y),
            new Coordinate(x + side, y + side), new Coordinate(x, y + side), new Coordinate(x, y)});
        return gf.createMultiPolygon(new Polygon[]{p});
    }

    /**
     * Every site built here has the same geometry and attributes and differs only by name, so the
     * repository tests can compare a site with the one read back.
     */
    static SiteImpl site(String name) {
        final SiteImpl site = new SiteImpl(square(900000, 6450000, 250));
        site.setName(name);
        site.setRemarks("Marais d'été");
        site.setCountyCode("38");
        site.setReferent("Jean");
        site.setOrganization("CEN");
        site.setZoneType("5");
        site.setOdonateType("cont");
        site.setOrthoptereType("na");
        site.setTravaux("oui");
        site.setTravText("fauche");
        return site;
    }

    /**
     * A contour drawn in WGS84 longitude and latitude, in the sites' CRS.
     */
    static com.vividsolutions.jts.geom.Geometry contour(double x0, double y0, double x1, double y1) throws Exception {
        final Polygon p = new GeometryFactory().createPolygon(new Coordinate[]{
            new Coordinate(x0, y0), new Coordinate(x1, y0), new Coordinate(x1, y1), new Coordinate(x0, y1), new Coordinate(x0, y0)});
        // The normalized geographic WGS84 CRS puts longitude first, so x0 and x1 are read as
        // longitudes before conversion.
        JTS.setCRS(p, CommonCRS.WGS84.normalizedGeographic());
        return JTS.convertToCRS(p, RhomeoCore.getSiteCRS());
    }

    @Test
    void departmentsOfAContourAndTheirOutlines() throws Exception {
        final CountyRepository counties = context.getBean(CountyRepository.class);
        // Near Orléans, then across the border of Loir-et-Cher and Loiret.
        assertEquals(Collections.singletonList(new County("45", "Loiret")), counties.get(contour(1.90, 47.85, 1.92, 47.87)));
        // The expected list is ordered by code, 41 then 45, and list equality depends on that
        // order.
        assertEquals(Arrays.asList(new County("41", ""), new County("45", "")), counties.get(contour(1.5269, 47.9161, 1.5469, 47.9361)));
        // The count is that of the loaded county data, so the test changes if that data set does.
        assertEquals(101, counties.getFeatures().size());
    }

    @Test
    void sitesAreStoredInTheShapefile() throws Exception {
        final SiteRepository repo = context.getBean(SiteRepository.class);
        final SiteImpl site = site("Lac bleu");
        repo.create(site);
        // A different object with a name already stored is rejected as well.
        assertThrows(DuplicatedKeyException.class, () -> repo.create(site("Lac bleu")));

        // A new repository reads the files written by the first one.
        try (SiteRepositoryImpl other = new SiteRepositoryImpl()) {
            // A second repository reads from disk, so this checks what was written and not only
            // what the first repository holds in memory; try-with-resources closes it.
            final Site read = other.findOne("Lac bleu");
            assertEquals(site, read);
        }

        final SiteImpl renamed = site("Lac vert");
        repo.create(site("Autre"));
        // update takes the new site and the name it replaces; turning Autre into Lac bleu clashes
        // with the stored Lac bleu.
        assertThrows(DuplicatedKeyException.class, () -> repo.update(site("Lac bleu"), "Autre"));
        // Renames the stored Lac bleu to Lac vert.
        repo.update(renamed, "Lac bleu");
        // The names come back in alphabetical order: Lac vert was created before Autre, yet comes
        // after it.
        assertEquals(Arrays.asList("Autre", "Lac vert"), repo.findNames());
        repo.delete("Autre");
        repo.delete("Lac vert");
        try (SiteRepositoryImpl other = new SiteRepositoryImpl()) {
            // Both sites are deleted, so a fresh repository sees an empty shapefile.
            assertTrue(other.findNames().isEmpty());
            assertNull(other.findOne("Lac vert"));
        }
    }

    @Test
    void installedReferenceVersionsAreFoundAndRead() throws Exception {
        final OdonataDepartmentReferenceDescription desc = new OdonataDepartmentReferenceDescription();
        // The version files live in a directory named after the reference description under the
        // reference path.
        final Path dir = RhomeoCore.REFERENCE_PATH.resolve(desc.getName()).normalize();
        Files.createDirectories(dir);
        // Files.copy without options throws if 1.0.csv is already there, so the directory must not
        // hold that file before the test runs.
        Files.copy(Paths.get(getClass().getResource("/referentiels/odo_especes_par_dept_1.0.csv").toURI()), dir.resolve("1.0.csv"));
        // A file whose header lacks a property is not a version.
        Files.write(dir.resolve("2.0.csv"), "cd_nom;espece\n1;a\n".getBytes());

        final ReferenceManager<OdonataDepartmentReference> manager = ReferenceManager.getOrCreate(desc);
        final Task<ReferenceManager> refresh = manager.refresh();
        // run executes the task on the calling thread, so get below returns at once with the
        // task's outcome.
        refresh.run();
        // No FTP access is set: only the local scan succeeds.
        assertThrows(ExecutionException.class, refresh::get);
        // Only 1.0 is reported; 2.0 was read and rejected.
        assertEquals(Collections.singleton(new Version("1.0")), manager.getInstalledVersions());

        // The expected rows come from the copied resource file: two rows, the first for Isère with
        // value 1.5.
        final List<OdonataDepartmentReference> rows = manager.getValues(new Version("1.0"));
        assertEquals(2, rows.size());
        assertEquals("Isère", rows.get(0).getDept());
        assertEquals(1.5, rows.get(0).getValeur());
        assertEquals(65133, rows.get(1).getCd_nom());
    }

    @Test
    void dashboardResultsAreMergedGroupedRenamedAndRemoved() throws Exception {
        final DashboardResultsManager manager = context.getBean(DashboardResultsManager.class);
        final SiteImpl site = site("Tourbière");
        manager.addDashboardResultsItems(Arrays.asList(
                new DashboardResultItem(2015, "Tourbière", "I01", 1.5, false),
                new DashboardResultItem(2016, "Tourbière", "I01", 2.0, false),
                new DashboardResultItem(2015, "Tourbière", "I02", 3.0, true),
                new DashboardResultItem(2015, "Ailleurs", "I01", 9.0, false)));
        // Same site, indicator and year: the value is replaced.
        manager.addDashboardResultsItems(Collections.singletonList(new DashboardResultItem(2015, "Tourbière", "I01", 4.0, true)));

        // Three items for this site: 2015 I01 after the merge, 2016 I01 and 2015 I02; the Ailleurs
        // item belongs to another site.
        final List<DashboardResultItem> forSite = manager.getDashboardResultsForSite(site);
        assertEquals(3, forSite.size());
        // The probe has a null value and published false, yet indexOf must find it, so
        // DashboardResultItem equality does not compare value or published.
        final DashboardResultItem merged = forSite.get(forSite.indexOf(new DashboardResultItem(2015, "Tourbière", "I01", null, false)));
        assertEquals(4.0, merged.getValue());
        assertTrue(merged.isPublished());

        final List<IndicatorValuesByYearItem> byYear = manager.getDashboardResultsByYear(site);
        // The site's three results span the years 2015 and 2016, and two items come back.
        assertEquals(2, byYear.size());

        site.setName("Tourbière haute");
        // The site object is renamed first and the old name is passed separately, so results
        // stored under the old name move to the new one.
        manager.updateDashboardResultsSiteName(site, "Tourbière");
        assertEquals(3, manager.getDashboardResultsForSite(site).size());
        manager.removeDashboardResultsForSite("Tourbière haute");
        assertTrue(manager.getDashboardResultsForSite(site).isEmpty());
        // Results of other sites are left alone by the rename and the removal.
        assertEquals(1, manager.getDashboardResultsForSite(site("Ailleurs")).size());
    }

    @Test
    void dataContextsAreWrittenLoadedRenamedAndRemoved() throws Exception {
        final DataContextManager manager = context.getBean(DataContextManager.class);
        final Protocol protocol = context.getBean(TestProtocol.class);
        final SiteImpl site = site("Prairie");
        final DataContext dc = new DataContext(site, protocol);
        // The raw Class cast makes the reference class fit the map's key type.
        dc.getReferences().put((Class) OdonataDepartmentReference.class, new Version("1.0"));
        manager.writeDataContext(dc);

        final SerializableDataContext loaded = manager.loadContext(site, protocol);
        assertEquals("Prairie", loaded.siteName);
        assertEquals(new Version("1.0"), loaded.references.get(OdonataDepartmentReference.class.getName()));
        // Comparing instants lets the date pass even if its zone or offset changes through
        // serialization.
        assertEquals(dc.getDate().toInstant(), loaded.date.toInstant());

        manager.updateReferencesSiteName("Prairie", "Prairie humide");
        // The stored context now carries the new name while the site object still says Prairie, so
        // the lookup finds nothing.
        assertNull(manager.loadContext(site, protocol));
        site.setName("Prairie humide");
        assertNotNull(manager.loadContext(site, protocol));
        manager.removeReferencesForSite("Prairie humide");
        // After removal, even the renamed site finds no stored context.
        assertNull(manager.loadContext(site, protocol));
    }

    @Test
    void statementsGoThroughCsvAndBack() throws Exception {
        // The file sits in the configuration path and is overwritten on every run.
        final Path file = RhomeoCore.CONFIGURATION_PATH.resolve("statements.csv");
        final TestStatement s = new TestStatement();
        s.setTrackingPoint("A1");
        s.setDate(LocalDate.of(2016, 5, 3));
        // The remarks contain the ';' separator, so the round trip passes only if encoding keeps
        // that value whole.
        s.setRemarks("un; deux");
        new CSVEncoder<>(file, TestStatement.class).encode(Collections.singletonList(s), true);
        final List<TestStatement> read = new CSVDecoder<>(file, TestStatement.class).decode();
        // Equality uses TestStatement.equals, which compares tracking point, date and remarks.
        assertEquals(Collections.singletonList(s), read);

        // A comment before the header, after a value and on a line of its own, and a column the
        // bean does not know, which keeps its place in the header.
        Files.write(file, "# relevés\ntrackingPoint;autre;date\nB2;x;2017-06-01# juin\n# fin\n".getBytes());
        final List<TestStatement> other = new CSVDecoder<>(file, TestStatement.class).decode();
        assertEquals(1, other.size());
        assertEquals("B2", other.get(0).getTrackingPoint());
        assertEquals(LocalDate.of(2017, 6, 1), other.get(0).getDate());
        // The unknown column name is written as an empty slot, so the two known columns keep their
        // positions.
        assertEquals("trackingPoint;;date", new CSVEncoder<>(file, TestStatement.class).buildHeader());
        new CSVEncoder<>(file, TestStatement.class).encode(other, true);
        // Re-encoding the decoded bean and decoding again gives an equal list; the remarks are
        // null on both sides.
        assertEquals(other, new CSVDecoder<>(file, TestStatement.class).decode());
    }

    public static class TestStatement extends Statement {

        @Override
        public boolean equals(Object obj) {
            // Compares tracking point, date and remarks through the Statement getters.
            return obj instanceof TestStatement && Objects.equals(getTrackingPoint(), ((Statement) obj).getTrackingPoint())
                    && Objects.equals(getDate(), ((Statement) obj).getDate()) && Objects.equals(getRemarks(), ((Statement) obj).getRemarks());
        }

        @Override
        public int hashCode() {
            // Hashes only two of the three compared fields; equal statements still share a hash,
            // because they agree on those two.
            return Objects.hash(getTrackingPoint(), getDate());
        }
    }

    @Component
    public static class TestProtocol extends AbstractProtocol {

        public TestProtocol() {
            // Declares TestStatement as the statement type, the class the CSV test encodes and
            // decodes.
            super("TEST", "Protocole de test", TestStatement.class);
        }
    }

    @Component
    public static class TestIndicator extends AbstractIndicator {

        /**
         * Field injection, so getProtocol returns null until Spring has wired this bean.
         */
        @org.springframework.beans.factory.annotation.Autowired
        private TestProtocol protocol;

        public TestIndicator() {
            super("ITEST", "Indicateur de test");
        }

        @Override
        public Protocol getProtocol() {
            return protocol;
        }

        @Override
        public Set<Process> createProcesses(ProcessContext context) {
            // No processes, so nothing is ever computed for this indicator.
            return Collections.emptySet();
        }

        @Override
        public String getDefaultIndex() {
            // Matches TestIndexSpi.getName, so the default index names an existing provider.
            return "ITEST";
        }
    }

    @Component
    public static class TestIndexSpi implements IndexSpi<Double, Integer> {

        @org.springframework.beans.factory.annotation.Autowired
        private TestIndicator indicator;

        @Override
        public Unit<?> getUnit() {
            return Unit.ONE;
        }

        @Override
        public Indicator getIndicator() {
            return indicator;
        }

        @Override
        public Index<Double> createIndex(Double value, Integer year) {
            // The index carries its value, this provider and the year.
            return new DefaultIndex<>(value, this, year);
        }

        @Override
        public String getName() {
            return "ITEST";
        }

        @Override
        public Collection<String> getAlias() {
            return Collections.emptySet();
        }

        @Override
        public String getRemarks() {
            return null;
        }
    }
}
