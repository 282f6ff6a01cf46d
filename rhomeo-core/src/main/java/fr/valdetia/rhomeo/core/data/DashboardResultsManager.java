/*
 * Keeps the published dashboard results in one CSV file and publishes result bundles to an FTP
 * server. Every read decodes the whole CSV through getDashboardResultsItems, and every change
 * encodes the whole list again with CSVEncoder. Rows are matched by site name, indicator and year.
 * Publishing walks the FTP tree from the connection's starting directory into a county folder, a
 * folder named by the SHA-1 of the site geometry, a protocol folder and a fresh UUID folder, then
 * appends lines describing what was published to history.log. The injected Session supplies the
 * FTP connection, indicator beans, and the current site, protocol and results.
 */
package fr.valdetia.rhomeo.core.data;

import com.fasterxml.jackson.core.JsonEncoding;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndicatorValuesByYearItem;
import fr.valdetia.rhomeo.core.CSVDecoder;
import fr.valdetia.rhomeo.core.CSVEncoder;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.site.SiteRepositoryImpl;
import fr.valdetia.rhomeo.core.result.ResultStorage;
import fr.valdetia.rhomeo.core.util.ExportUtils;
import fr.valdetia.rhomeo.core.util.GeometryUtils;

import java.beans.IntrospectionException;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.sis.storage.DataStoreException;
import org.geotoolkit.data.geojson.GeoJSONStreamWriter;
import org.geotoolkit.nio.IOUtilities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DashboardResultsManager {

    /**
     * Name of the history file appended to in whichever FTP directory is current when log runs;
     * publishResults(site, ...) climbs back to its starting directory before logging.
     */
    protected static final String HISTORY_LOG = "history.log";

    /**
     * Gives the FTP connection, the bean lookup for indicators and the current data context and
     * results used when publishing.
     */
    @Autowired
    private Session session;

    /**
     * Holds the result files; publishing and site removal delegate to it.
     */
    @Autowired
    private ResultStorage resultStorage;

    /**
     * Decodes every row of the published-results CSV; a missing file yields a new empty list, so
     * callers can read before anything was ever saved.
     */
    private List<DashboardResultItem> getDashboardResultsItems() throws IOException, ReflectiveOperationException, IntrospectionException {
        if(!Files.exists(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS)){
            return new ArrayList<>();
        }
        final CSVDecoder<DashboardResultItem> decoder = new CSVDecoder<>(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS, DashboardResultItem.class);
        return decoder.decode();
    }

    /**
     * Groups the site's rows into one IndicatorValuesByYearItem per year, each collecting every
     * indicator value with its published flag. For example, rows (2018, A), (2018, B) and (2019,
     * A) give two items. The order follows HashMap iteration, not necessarily year order.
     */
    public ObservableList<IndicatorValuesByYearItem> getDashboardResultsByYear(Site site) throws IntrospectionException, ReflectiveOperationException, IOException{
        final ObservableList<DashboardResultItem> items = getDashboardResultsForSite(site);

        Map<Integer, IndicatorValuesByYearItem> indicatorsByYear = new HashMap<>();

        for (DashboardResultItem item : items) {
            int year = item.getYear();
            if(indicatorsByYear.containsKey(year)){
                IndicatorValuesByYearItem itemToUpdate = indicatorsByYear.get(year);
                itemToUpdate.addValueForIndicator(item.getIndicator(), item.getValue(), item.isPublished());
            }else{
                IndicatorValuesByYearItem itemToAdd = new IndicatorValuesByYearItem(year);
                itemToAdd.addValueForIndicator(item.getIndicator(), item.getValue(), item.isPublished());
                indicatorsByYear.put(year, itemToAdd);
            }
        }

        return FXCollections.observableArrayList(indicatorsByYear.values());
    }

    /**
     * Re-reads the whole CSV and keeps rows whose site column equals the site name exactly; a site
     * with a null name gets an empty list.
     */
    public ObservableList<DashboardResultItem> getDashboardResultsForSite(Site site) throws IOException, ReflectiveOperationException, IntrospectionException{
        final List<DashboardResultItem> allRes = getDashboardResultsItems();

        final ObservableList<DashboardResultItem> resForSite = FXCollections.observableArrayList();
        resForSite.addAll(allRes
                .stream()
                .filter( (item) -> site.getName() != null && site.getName().equals(item.getSite()))
                .collect(Collectors.toList()));

        return resForSite;
    }

    /**
     * Merges the given rows into the CSV, keyed by site, indicator and year. A matching stored row
     * takes the new value and published flag, any other row is appended, and the full list is
     * encoded back.
     */
    public void addDashboardResultsItems(final List<DashboardResultItem> itemsToAdd) throws IOException, ReflectiveOperationException, IntrospectionException {
        // Ensures the file exists before it is read and encoded again.
        if(!Files.exists(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS)){
            Files.createFile(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS);
        }
        final List<DashboardResultItem> existingResults = getDashboardResultsItems();
        // New rows are appended to existingResults as the loop goes. So for two given rows with
        // the same key, the first is appended and the second then updates it, and the later value
        // wins.
        for (DashboardResultItem itemToAdd : itemsToAdd) {
            boolean toAdd = true;
            for (DashboardResultItem existing : existingResults) {
                if (existing.getSite().equals(itemToAdd.getSite()) &&
                        existing.getIndicator().equals(itemToAdd.getIndicator()) &&
                        existing.getYear() == itemToAdd.getYear()) {
                    // Same site, indicator and year: update the stored entry in place
                    existing.setValue(itemToAdd.getValue());
                    existing.setPublished(itemToAdd.isPublished());
                    toAdd = false;
                    break;
                }
            }
            if (toAdd) {
                existingResults.add(itemToAdd);
            }
        }
        // The merged list, old and new rows together, is encoded to the CSV path.
        final CSVEncoder<DashboardResultItem> encoder = new CSVEncoder<>(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS, DashboardResultItem.class);
        encoder.encode(existingResults, true);
    }

    /**
     * Sets the site's current name on every stored row whose site equals oldName, then encodes the
     * list again; a missing file means there is nothing to rename.
     */
    public void updateDashboardResultsSiteName(Site site, String oldName) throws IntrospectionException, ReflectiveOperationException, IOException {
        if(!Files.exists(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS)){
            return;
        }
        List<DashboardResultItem> existingResults = getDashboardResultsItems();
        existingResults
                .stream()
                .filter(item -> item.getSite().equals(oldName))
                .forEach(item -> item.setSite(site.getName()));
        final CSVEncoder<DashboardResultItem> encoder = new CSVEncoder<>(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS, DashboardResultItem.class);
        encoder.encode(existingResults, true);
    }

    /**
     * Replaces stored rows equal to a given item, as decided by DashboardResultItem.equals through
     * indexOf. Given items with no equal stored row are not added. Null or empty input leaves the
     * file untouched.
     */
    public void updateResults(final List<DashboardResultItem> itemsToUpdate) throws IntrospectionException, ReflectiveOperationException, IOException {
        if(itemsToUpdate == null || itemsToUpdate.isEmpty()){
            return;
        }
        final CSVEncoder<DashboardResultItem> encoder = new CSVEncoder<>(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS, DashboardResultItem.class);
        // With no file yet, the given items become its whole content.
        if(!Files.exists(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS)){
            Files.createFile(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS);
            encoder.encode(itemsToUpdate, true);
            return;
        }

        final List<DashboardResultItem> existingResults = getDashboardResultsItems();
        for(DashboardResultItem itemToUp : itemsToUpdate){
            // indexOf finds the first equal row only, so a second equal stored row keeps its old
            // content.
            final int index = existingResults.indexOf(itemToUp);
            if(index > -1){
                existingResults.set(index, itemToUp);
            }
        }

        encoder.encode(existingResults, true);
    }

    /**
     * Drops every CSV row for the named site and asks the result storage to delete what it holds
     * under that name. Both steps are skipped when the name is null or the CSV is missing.
     */
    public void removeDashboardResultsForSite(final String siteName) throws IntrospectionException, ReflectiveOperationException, IOException {
        if(siteName == null) return;
        if(!Files.exists(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS)){
            return;
        }

        final List<DashboardResultItem> existingResults = getDashboardResultsItems();
        final List<DashboardResultItem> filteredList = existingResults
                .stream()
                .filter( (item) -> !item.getSite().equals(siteName))
                .collect(Collectors.toList());

        resultStorage.deleteIfExists(siteName);

        final CSVEncoder<DashboardResultItem> encoder = new CSVEncoder<>(RhomeoCore.DASHBOARD_PUBLISHED_RESULTS, DashboardResultItem.class);
        encoder.encode(filteredList, true);
    }

    /**
     * Publishes the current session's results. The supplier given to resultStorage.publish opens
     * an FTP connection, creates the site and protocol folders, and returns the client positioned
     * in the new bundle folder. The bundle path it recorded is then logged through a second
     * connection.
     */
    public void publishResults() throws IOException, DataStoreException, IntrospectionException, GeneralSecurityException {
        // Carries the bundle path out of the lambda; it stays null unless the supplier reached its
        // set call.
        final AtomicReference<Object> dirRef = new AtomicReference<>();
        resultStorage.publish(() -> {
            FTPClient ftpClient = null;
            try {
                ftpClient = session.connectResultFTP();
                // Without its trailing slash, so a root of "/" leaves the other slashes in place.
                String rootDir = ftpClient.printWorkingDirectory().replaceAll("/$", "");
                prepareSiteDirectory(session.getDataContext().getSite(), ftpClient);
                prepareResultDirectory(session.getDataContext().getProtocol(), ftpClient);
                // Bundle path relative to the starting directory: for example, root /pub and
                // working directory /pub/38/<sha1>/P/<uuid> give /38/<sha1>/P/<uuid>.
                dirRef.set(ftpClient.printWorkingDirectory().replace(rootDir, ""));
                return ftpClient;
            } catch (Exception e) {
                // On failure the half-opened connection is closed, and a failing disconnect is
                // attached as suppressed so the first error stays the one reported.
                if (ftpClient != null) {
                    try {
                        ftpClient.disconnect();
                    } catch (IOException suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw new RhomeoRuntimeException(e);
            }
        });
        final Object bundlePath = dirRef.get();
        if (bundlePath != null) {
            // No line is logged when the session lacks a data context or results.
            final Optional<Log> log = fromSession(session, bundlePath.toString());
            if (log.isPresent()) {
                // history.log is appended in the starting directory of this new connection.
                log(session.connectResultFTP(), log.get());
            }
        }
    }

    /**
     * Publishes each of a site's results through a connected client whose working directory is the
     * publication root, and marks them published. Each item gets its own protocol/UUID folder
     * under the site folder, holding a copy of the site GeoJSON and whatever resultStorage.publish
     * uploads.
     */
    public void publishResults(Site site, List<DashboardResultItem> resultsForSite, FTPClient ftpClient) throws IOException, IntrospectionException, ReflectiveOperationException, DataStoreException {

        // Holds the site GeoJSON, which is written once and uploaded for every item; the folder is
        // deleted in finally.
        Path tempFolder = Files.createTempDirectory("site");
        // Collects only the items actually uploaded, for marking in the CSV later. Items whose
        // bean is not an Indicator are skipped and stay as they were.
        final ArrayList<DashboardResultItem> reallyPublished = new ArrayList<>(resultsForSite.size());
        final ArrayList<Log> logs = new ArrayList<>(resultsForSite.size());
        try {
            final Path siteJsonPath = ExportUtils.writeGeoJson(site, tempFolder);
            // Without its trailing slash, so a root of "/" leaves the other slashes in place.
            final String rootDir = ftpClient.printWorkingDirectory().replaceAll("/$", "");
            prepareSiteDirectory(site, ftpClient);

            for (DashboardResultItem item : resultsForSite) {
                // The item's indicator string serves as the bean name that yields the indicator
                // and its protocol.
                final Object prototypeIndic = session.getBean(item.getIndicator());
                if (prototypeIndic instanceof Indicator) {
                    Indicator indicator = (Indicator) prototypeIndic;
                    prepareResultDirectory(indicator.getProtocol(), ftpClient);
                    try (InputStream in = Files.newInputStream(siteJsonPath, StandardOpenOption.READ)) {
                        ftpClient.storeFile("site.geojson", in);
                    }

                    resultStorage.publish(item, ftpClient);

                    // The flag is set only after resultStorage.publish returned, so an item whose
                    // upload throws stays out of reallyPublished.
                    item.setPublished(true);
                    reallyPublished.add(item);
                    // The entry records the bundle folder relative to the root and this item's
                    // single year.
                    logs.add(new Log(site, ftpClient.printWorkingDirectory().replace(rootDir, ""),
                            new int[]{item.getYear()},
                            indicator));

                    // Going up two levels leaves the UUID and protocol folders and returns to the
                    // site folder, ready for the next item's prepareResultDirectory.
                    if (!ftpClient.changeToParentDirectory()) {
                        throw new IOException("Unable to change to parent directory");
                    }
                    if (!ftpClient.changeToParentDirectory()) {
                        throw new IOException("Unable to change to parent directory");
                    }
                }
            }
        } finally {
            // A failure to delete the temporary files is only logged, so it does not replace the
            // outcome of the upload.
            try {
                IOUtilities.deleteRecursively(tempFolder);
            } catch (Exception e) {
                RhomeoCore.LOGGER.log(Level.WARNING, "Cannot clear temporary files.", e);
            }

            // After the loop the client sits in the site folder, so two more levels up (the SHA-1
            // folder, then the county folder) return to the root where history.log lives. If
            // nothing was published or either move fails, no history is written.
            if (!logs.isEmpty() && ftpClient.changeToParentDirectory() && ftpClient.changeToParentDirectory()) {
                log(ftpClient, logs.toArray(new Log[logs.size()]));
            }

            // Runs even after a failure, so items uploaded before it are still recorded as
            // published.
            updateResults(reallyPublished);
        }
    }

    /**
     * Enters the county folder, then a folder named by the geometry's SHA-1, creating each as
     * needed, so sites with the same county and geometry share a folder. The site GeoJSON is
     * uploaded there only when none is present yet.
     */
    private static void prepareSiteDirectory(final Site site, final FTPClient ftpClient) throws IOException, DataStoreException {
        String department = site.getCountyCode();
        if (department == null || department.trim().isEmpty()) {
            // A blank or missing county code falls back to folder 00.
            department = "00";
        }
        // The result of makeDirectory is ignored because the folder may already exist; only the
        // change of directory must succeed.
        ftpClient.makeDirectory(department);
        if (!ftpClient.changeWorkingDirectory(department)) {
            throw new IOException("Unable to change of directory to " + department);
        }

        String sha1geom = GeometryUtils.getSha1(site.getGeometry());
        ftpClient.makeDirectory(sha1geom);
        if (!ftpClient.changeWorkingDirectory(sha1geom)) {
            throw new IOException("Unable to change of directory to " + sha1geom);
        }

        if (ftpClient.listFiles(ExportUtils.SITE_JSON).length < 1) {
            try (OutputStream out = ftpClient.storeFileStream(ExportUtils.SITE_JSON)) {
                GeoJSONStreamWriter.writeSingleFeature(out, SiteRepositoryImpl.toFeature(site), JsonEncoding.UTF8, 2, true);
            }
            // Called after the stream is closed, to finish the FTP transfer before any further
            // command.
            ftpClient.completePendingCommand();
        }
    }

    /**
     * Enters the protocol folder, then a new random UUID folder, so every call gives a distinct
     * bundle folder. The client is left two levels deeper, and callers must climb back.
     */
    public static void prepareResultDirectory(final Protocol protocol, final FTPClient ftpClient) throws IOException {

        final String protocolName = protocol.getName();
        ftpClient.makeDirectory(protocolName);
        if (!ftpClient.changeWorkingDirectory(protocolName)) {
            throw new IOException("Unable to change of directory to " + protocolName);
        }

        final String uuid = UUID.randomUUID().toString();
        ftpClient.makeDirectory(uuid);
        if (!ftpClient.changeWorkingDirectory(uuid)) {
            throw new IOException("Unable to change of directory to " + uuid);
        }
    }



    /**
     * Append one line per given entry at the end of the history log file.
     */
    private static void log(final FTPClient ftpClient, final Log... toLog) throws IOException {
        // A newline precedes each entry so it starts on its own line after earlier content.
        // Closing the writer chain closes the FTP stream before completePendingCommand, which runs
        // even when writing fails.
        try {
            try (OutputStream out = ftpClient.appendFileStream(HISTORY_LOG)) {
                try (OutputStreamWriter outWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                    try (BufferedWriter writer = new BufferedWriter(outWriter)) {
                        for (Log log : toLog) {
                            writer.newLine();
                            writer.write(log.toString());
                        }
                    }
                }
            }
        } finally {
            ftpClient.completePendingCommand();
        }
    }

    /**
     * Builds one entry from the session results, using the distinct years and distinct indicators
     * across all Index values. Returns empty when there is no data context or no results.
     */
    private static Optional<Log> fromSession(Session session, String bundlePath) {
        if (session.getDataContext() != null && session.getResults() != null && !session.getResults().isEmpty()) {
            final Set<Integer> years = new HashSet<>();
            final Set<Indicator> indicators = new HashSet<>();
            for (Index i : session.getResults()) {
                years.add(i.getYear());
                indicators.add(i.getSpi().getIndicator());
            }

            if (!years.isEmpty() && !indicators.isEmpty()) {
                // Unboxes the year set into an int array, for example {2019, 2017}; Log sorts it
                // afterwards.
                int[] primYears = new int[years.size()];
                int count = 0;

                for (Integer year : years) {
                    primYears[count++] = year;
                }
                return Optional.of(new Log(session.getDataContext().getSite(), bundlePath, primYears, indicators.toArray(new Indicator[indicators.size()])) );
            }
            return Optional.empty();
        } else {
            return Optional.empty();
        }

    }

    /**
     * One history line: site name, referent, organisation, bundle path, indicator names and years.
     * The lists are joined at construction and the timestamp is added when the line is formatted.
     */
    private static class Log {

        final String siteName;
        final String referent;
        final String organisation;
        final String targetBundle;
        final String indicateurs;
        final String annees;

        /**
         * Name, referent and organization come from the site.
         */
        public Log(final Site site, final String targetBundle, final int[] years, final Indicator... indicators){
            this(targetBundle, site.getName(), site.getReferent(), site.getOrganization(), years, indicators);
        }

        public Log(final String target, final String siteName, final String ref, final String org, final int[] years, final Indicator... indicators) {
            this.siteName = siteName;
            this.referent = ref;
            this.organisation = org;
            this.targetBundle= target;

            // Sorts the caller's arrays in place, so years {2019, 2017} become "2017, 2019".
            // Sorting the indicators requires Indicator to be Comparable, otherwise Arrays.sort
            // throws ClassCastException.
            Arrays.sort(years);
            StringJoiner joiner = new StringJoiner(", ");
            for(int year : years){
                joiner.add(String.valueOf(year));
            }
            this.annees = joiner.toString();

            Arrays.sort(indicators);
            joiner = new StringJoiner(", ");
            for(Indicator i : indicators){
                joiner.add(i.getName());
            }
            this.indicateurs = joiner.toString();

        }

        @Override
        public String toString() {
            // The timestamp is taken at formatting time. Example: <now> : SiteA, referent inconnu
            // (OrgB) publie /38/<sha1>/P/<uuid> pour I1, I2 en 2017, 2019.
            return new StringBuilder(256).append(ZonedDateTime.now().toString()).append(" : ")
                    .append(siteName).append(", ").append(referent != null && !referent.isEmpty() ? referent : "referent inconnu")
                    .append(" (").append(organisation != null && !organisation.isEmpty() ? organisation : "organisation inconnue").append(")")
                    .append(" publie ").append(targetBundle).append(" pour ").append(indicateurs).append(" en ").append(annees).toString();
        }

    }
}
