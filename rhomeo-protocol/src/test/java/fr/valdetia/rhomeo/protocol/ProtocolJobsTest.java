/*
 * Runs the protocols and indicators end to end in the program's own Spring context. start prepares
 * the reference files, the context, the references and one shared site, and does so only once.
 * edit opens an edition of a protocol on that site, and compute runs an indicator's processes and
 * flattens their indices into a map keyed by index name, year and point. Small builders make
 * statements dated DAY. GeoReferentialsTest also calls start and reads context and site, so this
 * static state is shared across both classes and all editions run one after another on the same
 * session.
 */
package fr.valdetia.rhomeo.protocol;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.AbstractParametrableIndex;
import fr.valdetia.rhomeo.api.result.DefaultTrackingPointIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.CSVDecoder;
import fr.valdetia.rhomeo.core.CSVEncoder;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.data.site.SiteImpl;
import fr.valdetia.rhomeo.core.util.GeometryUtils;
import fr.valdetia.rhomeo.core.util.RelationResolver;
import fr.valdetia.rhomeo.protocol.p01.PedologyStatement;
import fr.valdetia.rhomeo.protocol.p01.list.Humidity;
import fr.valdetia.rhomeo.protocol.p02.FloreStatement;
import fr.valdetia.rhomeo.protocol.p04.P04Statement;
import fr.valdetia.rhomeo.protocol.p05.OrthopteraStatement;
import fr.valdetia.rhomeo.protocol.p06.OdonataStatement;
import fr.valdetia.rhomeo.protocol.p07.P07Statement;
import fr.valdetia.rhomeo.protocol.p08.I12Process;
import fr.valdetia.rhomeo.protocol.p08.index.ArtifBV;
import fr.valdetia.rhomeo.protocol.p08.index.ArtifSite;
import fr.valdetia.rhomeo.protocol.p08.index.DenseBV;
import fr.valdetia.rhomeo.protocol.p08.index.PDenseBV;
import fr.valdetia.rhomeo.protocol.p08.index.UrbaBV;
import fr.valdetia.rhomeo.protocol.p09.I13Process;
import fr.valdetia.rhomeo.protocol.p09.index.AgriBV;
import fr.valdetia.rhomeo.protocol.p09.index.AgriSite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.geotoolkit.data.shapefile.ShapefileFeatureStore;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureBuilder;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.type.FeatureType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Protocols and indicators in the program's Spring context, on the small reference tables of
 * src/test/resources/referentiels.
 */
public class ProtocolJobsTest {

    /**
     * Every statement built by at gets this date, which is why the expected keys all carry 2016.
     */
    static final LocalDate DAY = LocalDate.of(2016, 6, 15);
    /**
     * Non-null once start has run, and start returns early from then on.
     */
    static ClassPathXmlApplicationContext context;
    /**
     * The one Session that every edit starts its edition on.
     */
    static Session session;
    /**
     * The only site of all editions, created at the end of start.
     */
    static SiteImpl site;
    /**
     * Daemon threads keep processes still running after the tests from holding the JVM open.
     */
    static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    @BeforeAll
    static synchronized void start() throws Exception {
        // The method is synchronized and guarded, so whichever test class calls it first does the
        // setup and later calls reuse it.
        if (context != null) {
            return;
        }
        RhomeoCore.initEpsgDB();
        // A second startup throws IllegalStateException, which is ignored so start still succeeds
        // when the platform already runs.
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException e) {
            // Already started.
        }
        // Copies the stub reference files into the program's reference directory with the same
        // relative layout, before the context starts and the references are refreshed.
        final Path source = Paths.get("../stubs/ftp/referentiels");
        try (Stream<Path> files = Files.walk(source)) {
            // Only regular files are copied, and each file's parent directories are created as
            // needed. Files.copy without REPLACE_EXISTING throws if a file already exists, so the
            // target must not yet hold these files.
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                final Path target = RhomeoCore.REFERENCE_PATH.resolve(source.relativize(p).toString());
                Files.createDirectories(target.getParent());
                Files.copy(p, target);
            }
        }
        context = new ClassPathXmlApplicationContext(RhomeoCore.SPRING_CONTEXT_XML);
        session = context.getBean(Session.class);
        for (ReferenceDescription desc : context.getBeansOfType(ReferenceDescription.class).values()) {
            // No FTP access is set: the refresh fails once the local versions are known.
            ReferenceManager.getOrCreate(desc).refresh().run();
        }
        final GeometryFactory gf = new GeometryFactory();
        // The site is a 500 m square from x 900000 to 900500 and y 6450000 to 6450500, since
        // Envelope takes x1, x2, y1, y2 in that order. Its geometry also keys the directory that
        // layer writes to.
        site = new SiteImpl(gf.createMultiPolygon(new Polygon[]{(Polygon) gf.toGeometry(new com.vividsolutions.jts.geom.Envelope(900000, 900500, 6450000, 6450500))}));
        // These fields are set once here and are seen by every edition, since all tests share this
        // site.
        site.setName("Marais");
        site.setZoneType("5");
        site.setCountyCode("38");
        site.setOdonateType("cont");
        site.setOrthoptereType("alpin_ma");
    }

    /**
     * Starts an edition of the protocol with every reference at version 1.0 and the statements as
     * dataset.
     */
    static Dataset edit(String protocolName, Statement... statements) {
        // The protocol is looked up by bean name, such as "P07".
        final Protocol protocol = (Protocol) context.getBean(protocolName);
        session.startEdition(site, protocol);
        for (ReferenceDescription desc : protocol.getReferenceTypes()) {
            // Records version 1.0 for each reference the protocol declares. StenoProcess, for one,
            // reads its table version from here and gives nothing without it.
            session.getDataContext().getReferences().put(desc.getReferenceType(), new Version("1.0"));
        }
        // The statements become the dataset of the edition just started. A later call to edit
        // starts a new edition on the same session.
        session.getDataset().getItems().addAll(statements);
        return session.getDataset();
    }

    /**
     * Runs every process of the indicator, as the processing step does, and gives the values by
     * "index name|year|point".
     */
    static Map<String, Double> compute(String indicatorName, Dataset dataset) throws Exception {
        // Same as the three-argument form, with a preparation step that does nothing.
        return compute(indicatorName, dataset, p -> {});
    }

    static Map<String, Double> compute(String indicatorName, Dataset dataset, Consumer<Process> prepare) throws Exception {
        final fr.valdetia.rhomeo.api.process.Indicator indicator = (fr.valdetia.rhomeo.api.process.Indicator) context.getBean(indicatorName);
        // The ProcessContext pairs the dataset with the session's data context, which holds the
        // versions set by edit.
        final List<Process> processes = new ArrayList<>(indicator.createProcesses(new ProcessContext(dataset, session.getDataContext())));
        // prepare runs before any process is submitted, so settings it makes, such as the years of
        // I12 and I13, are in place when the process runs.
        processes.forEach(prepare);
        // All processes run at once on the pool, and the loop below then waits for each one in
        // list order.
        processes.forEach(POOL::submit);
        final Map<String, Double> values = new HashMap<>();
        for (Process p : processes) {
            // get blocks until this process has finished.
            final Set<Index> result = p.get();
            // A null result counts as no index.
            for (Index i : result == null ? Collections.<Index>emptySet() : result) {
                TrackingPoint tp = null;
                if (i instanceof AbstractParametrableIndex && ((AbstractParametrableIndex) i).getBase() instanceof TrackingPoint) {
                    tp = (TrackingPoint) ((AbstractParametrableIndex) i).getBase();
                } else if (i instanceof DefaultTrackingPointIndex) {
                    tp = ((DefaultTrackingPointIndex) i).getPoint();
                }
                // The key joins the index type name, the year and the point name, which is empty
                // for a site-level index, so the 2016 Simpson value lands under "I11 -
                // Simpson|2016|". When two indices share a key, the last one read is kept.
                values.put(i.getSpi().getName() + "|" + i.getYear() + "|" + (tp == null ? "" : tp.getName()), i.getValue().doubleValue());
            }
        }
        return values;
    }

    /**
     * Returns the same statement so the builders can chain, and the type parameter keeps the
     * subclass.
     */
    static <T extends Statement> T at(T st, String point) {
        st.setTrackingPoint(point);
        st.setDate(DAY);
        return st;
    }

    static OrthopteraStatement ortho(String point, int cdNom) {
        final OrthopteraStatement st = at(new OrthopteraStatement(), point);
        st.setCd_nom(cdNom);
        return st;
    }

    static FloreStatement flore(String point, int cdNom, String abundance, String physionomy) {
        final FloreStatement st = at(new FloreStatement(), point);
        st.setCd_nom(cdNom);
        st.setAbundance(abundance);
        st.setPhysionomy(physionomy);
        return st;
    }

    static OdonataStatement odo(String point, int cdNom, String habitat, int behavior) {
        // The odonata statement takes its point and date through the constructor instead of
        // through at.
        final OdonataStatement st = new OdonataStatement(point, DAY, null, cdNom, habitat);
        st.setBehavior(behavior);
        return st;
    }

    static P07Statement amph(String point, int cdNom, int number) {
        final P07Statement st = at(new P07Statement(), point);
        st.setCd_nom(cdNom);
        st.setNumber(number);
        st.setHabitatAmp("3");
        return st;
    }

    static PedologyStatement horizon(String point, int number, String humidity) {
        final PedologyStatement st = at(new PedologyStatement(), point);
        st.setNumberH(number);
        st.setHumidity(humidity);
        return st;
    }

    static P04Statement analysis(double humine, double acids, double pt, double cot) {
        final P04Statement st = new P04Statement();
        // Year 2016 and habitat Prairie produce the I04 and I07 keys, where the habitat takes the
        // point slot, as in "HUM|2016|Prairie".
        st.setYear(2016);
        st.setHabitat("Prairie");
        st.setHumine(humine);
        st.setAcids(acids);
        st.setPt(pt);
        st.setCot(cot);
        return st;
    }

    @Test
    void statementsOfEachProtocolGoThroughCsv() throws Exception {
        final PedologyStatement p01 = horizon("A", 1, "Humide");
        p01.setTexture("Organique");
        final P07Statement p07 = amph("A", 300001, 3);
        p07.setCoordx2("5.7");
        for (Statement st : new Statement[]{p01, flore("A", 400001, "3", "Prairie"), ortho("A", 100001), odo("A", 200001, "6", 6), p07}) {
            final Path file = Files.createTempFile(RhomeoCore.CONFIGURATION_PATH, "dataset", ".csv");
            new CSVEncoder<>(file, (Class<Statement>) st.getClass()).encode(Collections.singletonList(st), true);
            assertEquals(Collections.singletonList(st), new CSVDecoder<>(file, st.getClass()).decode(), st.getClass().getSimpleName());
        }
    }

    @Test
    void validationReportsReferenceSpeciesBehaviourAndAnalysisFaults() {
        final Validator validator = context.getBean(Validator.class);
        final Dataset odonata = edit("P06", odo("A", 200001, "99", 1), odo("A", 200009, "6", 1), odo("B", 200001, "6", 1));
        // A violation whose constraint payload holds Warning counts as a warning, and every other
        // one is blocking.
        final Set<String> blocking = new HashSet<>(), warnings = new HashSet<>();
        for (ConstraintViolation<Dataset> cv : validator.validate(odonata)) {
            (cv.getConstraintDescriptor().getPayload().contains(Warning.class) ? warnings : blocking).add(cv.getMessage());
        }
        // Habitat code 99 must give a blocking message that names the value.
        assertTrue(blocking.stream().anyMatch(m -> m.contains("Aucune correspondance pour la valeur 99")), blocking.toString());
        assertTrue(warnings.stream().anyMatch(m -> m.contains("Odo genre")), warnings.toString());
        // The autochthony warning must begin with its text for 2016, the year of DAY.
        assertTrue(warnings.stream().anyMatch(m -> m.startsWith("Niveau d'autochtonie insuffisant pour l'année 2016")), warnings.toString());

        final Dataset analyses = edit("P04", analysis(2, 4, 0, 0), analysis(0, 4, 1.5, 0));
        final List<String> p04 = validator.validate(analyses).stream().filter(cv -> cv.getMessage().startsWith("Une analyse"))
                .map(cv -> cv.getPropertyPath().toString()).collect(Collectors.toList());
        // The list equality also shows that the first analysis raises no "Une analyse" message and
        // the second, at items[1], raises exactly one.
        assertEquals(Collections.singletonList("items[1]"), p04);
    }

    @Test
    void choicesOfAListCellComeInTheListOrder() throws Exception {
        final RefersTo humidity = PedologyStatement.class.getMethod("getHumidity").getAnnotation(RefersTo.class);
        // Possible values must come back in the declaration order of the Humidity enum, not
        // sorted.
        assertEquals(Stream.of(Humidity.values()).map(Humidity::getValue).collect(Collectors.toList()),
                new ArrayList<>(context.getBean(RelationResolver.class).getPossibleValues(humidity)));
    }

    @Test
    void soilHumidityI01() throws Exception {
        final Map<String, Double> v = compute("I01", edit("P01", horizon("A", 1, "Humide"), horizon("A", 2, "Saturé"), horizon("B", 1, "Sec")));
        assertEquals(3.0, v.get("fr.valdetia.rhomeo.protocol.p01.AnnualPointAverageSoilHumidity|2016|A"));
        assertEquals(0.0, v.get("fr.valdetia.rhomeo.protocol.p01.AnnualPointAverageSoilHumidity|2016|B"));
        // The year value 1.5 matches the mean of the point values 3 and 0, with one value for each
        // point.
        assertEquals(1.5, v.get("fr.valdetia.rhomeo.protocol.p01.AnnualAverageSoilHumidity|2016|"));
    }

    @Test
    void floraI02I06I08() throws Exception {
        // Point B holds only an aquatic statement: it has no value, and takes no part in the
        // year's median.
        final Dataset ds = edit("P02", flore("A", 400001, "3", "Prairie"), flore("A", 400002, "2", "Prairie"), flore("B", 400002, "5", "Aquatique"));
        final Map<String, Double> i02 = compute("I02", ds);
        assertEquals(7.43, i02.get("fr.valdetia.rhomeo.protocol.p02.AnnualFloreEngorgementPoint|2016|A"));
        assertNull(i02.get("fr.valdetia.rhomeo.protocol.p02.AnnualFloreEngorgementPoint|2016|B"));
        assertEquals((8 * 0.375 + 6 * 0.15) / 0.525, i02.get("fr.valdetia.rhomeo.protocol.p02.AnnualFloreEngorgement|2016|"), 1e-9);
        assertEquals(3.0, compute("I06", ds).get("fr.valdetia.rhomeo.protocol.p02.AnnualFloreFertile|2016|"));
        final Map<String, Double> i08 = compute("I08", ds);
        assertEquals(5.0, i08.get("fr.valdetia.rhomeo.protocol.p02.AnnualFloreQualityPoint|2016|A"));
        assertEquals(5.0, i08.get("fr.valdetia.rhomeo.protocol.p02.AnnualFloreQuality|2016|"));
    }

    @Test
    void soilAnalysesI04I07() throws Exception {
        final Dataset ds = edit("P04", analysis(2, 4, 1.5, 10), analysis(3, 0, 2.5, 0));
        // Comparing with a singletonMap checks the value and also that no other index comes out.
        assertEquals(Collections.singletonMap("HUM|2016|Prairie", 0.5), compute("I04", ds));
        assertEquals(Collections.singletonMap("PT|2016|Prairie", 1.5), compute("I07", ds));
    }

    @Test
    void orthopteraI05I09() throws Exception {
        // 100003 is a synonym of 100002; 100099 is unknown to Taxref.
        final Dataset ds = edit("P05", ortho("A", 100001), ortho("A", 100099), ortho("B", 100003));
        final Map<String, Double> i09 = compute("I09", ds);
        assertEquals(75.0, i09.get("fr.valdetia.rhomeo.protocol.p05.AnnualPointRateEnvironmentHumidity|2016|A"));
        assertEquals(100.0, i09.get("fr.valdetia.rhomeo.protocol.p05.AnnualRateEnvironmentHumidity|2016|"));
        final Map<String, Double> i05 = compute("I05", ds);
        assertEquals(100.0 / 3, i05.get("fr.valdetia.rhomeo.protocol.p05.AnnualPointRateSedimentaryDynamics|2016|A"), 1e-9);
        assertEquals(200.0 / 3, i05.get("fr.valdetia.rhomeo.protocol.p05.AnnualPointRateSedimentaryDynamics|2016|B"), 1e-9);

        // A named but undated statement belongs to no point, not even the next one.
        final OrthopteraStatement undated = ortho("A", 100001);
        undated.setDate(null);
        ds.getItems().add(undated);
        for (Object statements : ds.groupByPoint().values()) {
            assertFalse(((List) statements).contains(undated));
        }
    }

    @Test
    void odonataI10() throws Exception {
        final Map<String, Double> v = compute("I10", edit("P06", odo("A", 200001, "6", 6), odo("B", 200002, "6", 1)));
        assertEquals(200.0 / 3, v.get("fr.valdetia.rhomeo.protocol.p06.AnnualRateRichness|2016|"), 1e-9);
        // This index is keyed by the name its index type returns, "behaviorIndex", not by a class
        // name.
        assertEquals(50.0, v.get("behaviorIndex|2016|"));
        assertEquals(1.0, v.get("fr.valdetia.rhomeo.protocol.p06.AnnualNbOfExpectedSpecies|2016|"));
        assertEquals(100.0, v.get("fr.valdetia.rhomeo.protocol.p06.AnnualRatePopulationIntegrity|2016|"));
    }

    @Test
    void amphibiansI11() throws Exception {
        // Only 300001 and 300002 enter the Simpson value. Counts 3 and 1 give 1 − (3 × 2 + 1 × 0)
        // / (4 × 3) = 0.5, while adding the 2 of 300099 would give 1 − 8 / 30 ≈ 0.733.
        final Map<String, Double> v = compute("I11", edit("P07", amph("A", 300001, 3), amph("B", 300002, 1), amph("B", 300099, 2)));
        assertEquals(0.5, v.get("I11 - Simpson|2016|"), 1e-9);
        assertEquals(0.4, v.get("I11 - SB|2016|"), 1e-9);
        assertEquals(0.5, v.get("I11 - SR|2016|"), 1e-9);
        assertEquals(1.5, v.get("I11|2016|"), 1e-9);
    }

    static Polygon box(double x1, double y1, double x2, double y2) {
        // Envelope takes x1, x2, y1, y2, so the corner arguments are reordered here.
        return (Polygon) new GeometryFactory().toGeometry(new com.vividsolutions.jts.geom.Envelope(x1, x2, y1, y2));
    }

    /**
     * Writes a layer of the site's 2016 referential: one feature per polygon, with the values in
     * the order of the attribute names.
     */
    static void layer(String type, String[] attributes, Class[] bindings, Polygon[] polygons, Object[][] values) throws Exception {
        // The directory is keyed by the SHA-1 of the site geometry and by the year, so each layer
        // belongs to this site's 2016 referential.
        final Path dir = RhomeoCore.REFERENCIELS_GEO_PATH.resolve(GeometryUtils.getSha1(site.getGeometry())).resolve("2016");
        Files.createDirectories(dir);
        final FeatureTypeBuilder ftb = new FeatureTypeBuilder();
        ftb.setName(type);
        // The geometry attribute comes first, in the site CRS, and each attribute then gets the
        // binding at the same position.
        ftb.add("the_geom", MultiPolygon.class, RhomeoCore.getSiteCRS());
        for (int i = 0; i < attributes.length; i++) {
            ftb.add(attributes[i], bindings[i]);
        }
        final FeatureType ft = ftb.buildFeatureType();
        final List<Feature> features = new ArrayList<>();
        for (int f = 0; f < polygons.length; f++) {
            final FeatureBuilder fb = new FeatureBuilder(ft);
            // Each polygon is wrapped in a one-part MultiPolygon to match the geometry binding.
            fb.setPropertyValue("the_geom", new GeometryFactory().createMultiPolygon(new Polygon[]{polygons[f]}));
            for (int i = 0; i < attributes.length; i++) {
                fb.setPropertyValue(attributes[i], values[f][i]);
            }
            features.add(fb.buildFeature(null));
        }
        // The shapefile is named after the layer type and the year, such as rpg_2016.shp.
        final ShapefileFeatureStore store = new ShapefileFeatureStore(dir.resolve(type + "_2016.shp").toUri());
        store.createFeatureType(ft.getName(), ft);
        store.addFeatures(ft.getName(), features);
    }

    @Test
    void artificialisationI12AndAgriculturalPressureI13() throws Exception {
        // The hydrographic zone holds the site with its buffer; each layer's polygons lie inside it.
        layer("zonehydro", new String[0], new Class[0], new Polygon[]{box(898000, 6448000, 903000, 6453000)}, new Object[1][0]);
        layer("tacheurbaine", new String[]{"reclasse"}, new Class[]{String.class}, new Polygon[]{box(899000, 6450000, 899500, 6450500)}, new Object[][]{{"51"}});
        layer("tacheartif", new String[0], new Class[0], new Polygon[]{box(901000, 6450000, 901500, 6450500)}, new Object[1][0]);
        // One parcel in two parts, the first outside the zone: its share is counted once.
        layer("rpg", new String[]{"id_ilot", "surf_ilot", "surf_1", "surf_2"}, new Class[]{Integer.class, Double.class, Double.class, Double.class},
                new Polygon[]{box(897000, 6450000, 898000, 6451000), box(898000, 6450000, 899000, 6451000)},
                new Object[][]{{1, 10d, 4d, 1d}, {1, 10d, 4d, 1d}});
        // The 500 m by 500 m artificial patch, 250000 m², is expected as a percentage of this
        // buffer area.
        final double bufferArea = GeometryUtils.computeBuffer(site.getGeometry()).getArea();

        // P08 has no statements. The prepare step adds 2016 to the process years, the only year
        // for which the layers exist.
        final Map<String, Double> i12 = compute("I12", edit("P08"), p -> ((I12Process) p).getYears().add(2016));
        assertEquals(1.0, i12.get(ArtifBV.NAME + "|2016|"), 1e-9);
        assertEquals(100 * 250000 / bufferArea, i12.get(ArtifSite.NAME + "|2016|"), 1e-9);
        assertEquals(1.0, i12.get(DenseBV.NAME + "|2016|"), 1e-9);
        assertEquals(1.0, i12.get(UrbaBV.NAME + "|2016|"), 1e-9);
        assertEquals(0.0, i12.get(PDenseBV.NAME + "|2016|"), 1e-9);

        final Map<String, Double> i13 = compute("I13", edit("P09"), p -> ((I13Process) p).getYears().add(2016));
        // The hydrographic zone box is 5000 m by 5000 m, which gives the 25e6 m² denominator of
        // the expected share.
        assertEquals(100 * 0.5 * 1e6 / 25e6, i13.get(AgriBV.NAME + "|2016|"), 1e-6);
        // No RPG polygon reaches the site square, whose x starts at 900000, so the site share is
        // 0.
        assertEquals(0.0, i13.get(AgriSite.NAME + "|2016|"), 1e-9);
    }
}
