/*
 * Keeps computed results on disk in a folder named after the SHA-1 of the site geometry, with one
 * subfolder per indicator and year, and later reads them back or sends them over FTP. store()
 * collects the distinct years in the session results and, for each indicator and year, recreates
 * that folder and has ResultWriter fill it. getDirectory maps a DashboardResultItem to the same
 * path, and the readers and the first publish build on it. The second publish writes a complete
 * set into a temporary folder, uploads it and deletes it. Checked errors raised inside stream
 * lambdas are wrapped in RhomeoRuntimeException and unwrapped back to IOException.
 */
package fr.valdetia.rhomeo.core.result;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.site.SiteRepository;
import fr.valdetia.rhomeo.core.util.GeometryUtils;
import fr.valdetia.rhomeo.core.util.SerializableDataContext;

import java.beans.IntrospectionException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.util.collection.IntegerList;
import org.geotoolkit.nio.IOUtilities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResultStorage {
    
    @Autowired
    private ResultWriter writer;
    
    @Autowired
    private Session session;
    
    @Autowired
    private SiteRepository siteRepo;
    
    /**
     * Only files with these names are uploaded by publish(target, ftp); the array must stay sorted
     * because that method looks names up with binarySearch.
     */
    final String[] expectedFiles = {"metadata.json", ResultWriter.RESULT_FILE_NAME, ResultWriter.ADDITIONAL_RESULT_FILE_NAME};
    
    private ResultStorage() {
        Arrays.sort(expectedFiles);
    }

    public void store() throws IOException, IntrospectionException {
        // With no results or no data context the method returns without touching the disk.
        if (session.getResults() == null || session.getResults().isEmpty()) return;
        if (session.getDataContext() == null) return;
        // deleteIfExists and getDirectory derive the same hash from the geometry, so all three
        // reach the same site folder.
        final String sha1 = GeometryUtils.getSha1(session.getDataContext().getSite().getGeometry());
        final Path root = RhomeoCore.RESULT_PATH.resolve(sha1);
        Files.createDirectories(root);
        
        // we first list different years
        final IntegerList years = new IntegerList(10, Short.MAX_VALUE);
        for (Index i : session.getResults()) {
            if (years.occurrence(i.getYear()) < 1) {
                years.add(i.getYear());
            }
        }
        
        // Every indicator of the process context gets a folder for every collected year, even when
        // no result matches that pair.
        for (Indicator indic : session.getProcessContext().getIndicators()) {
            final Path indicPath = root.resolve(indic.getName());
            Files.createDirectories(indicPath);

            for (int year : years) {
                final Path yearPath = indicPath.resolve(Integer.toString(year));
                // Clearing the year folder first drops stale files from an earlier run;
                // createDirectory would throw if the folder still existed.
                IOUtilities.deleteRecursively(yearPath);
                Files.createDirectory(yearPath);
                
                writer.prepareWriting(yearPath)
                        .writeMetadataJSON()
                        .writeResults(x -> x.getYear() == year && x.getSpi().getIndicator().equals(indic));
            }
        }
    }
    
    public void deleteIfExists(String siteName) throws IOException {
        // The name is trimmed before use; null or blank names are ignored.
        if (siteName == null || (siteName = siteName.trim()).isEmpty()) return;
        deleteIfExists(siteRepo.findOne(siteName));
    }
    
    public void deleteIfExists(Site site) throws IOException {
        if (site == null) return;
        final String sha1 = GeometryUtils.getSha1(site.getGeometry());
        // Removes the whole site folder, so every indicator and year stored for that site goes.
        IOUtilities.deleteRecursively(RhomeoCore.RESULT_PATH.resolve(sha1));
    }

    /**
     * Returns false when no non-empty stored folder exists for the item and true once the matching
     * files have been sent to the client's current remote directory.
     */
    public boolean publish(DashboardResultItem target, FTPClient ftp) throws IOException {
        final Optional<Path> directory = getDirectory(target);
        if (!directory.isPresent()) return false;
        final Path root = directory.get();
        
        try (Stream<Path> files = Files.list(root)) {
            files.forEach(p -> {
                final String fileName = p.getFileName().toString();
                // Files with any other name in the folder are skipped.
                if (Files.isRegularFile(p) && Arrays.binarySearch(expectedFiles, fileName) >= 0) {
                    try (InputStream stream = Files.newInputStream(p)) {
                        if (!ftp.storeFile(fileName, stream))
                            throw new IOException("A file cannot be copied via FTP : ".concat(fileName));
                    } catch (IOException ex) {
                        // forEach cannot throw checked exceptions, so the IOException is wrapped
                        // here and unwrapped in the catch below.
                        throw new RhomeoRuntimeException(ex);
                    }
                }
            });
        } catch (RhomeoRuntimeException e) {
            // A cause that is not an IOException is rethrown as the runtime exception itself.
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            else
                throw e;
        }
        
        return true;
    }
    
    public void publish(Supplier<FTPClient> ftpSupplier) throws IOException, DataStoreException, IntrospectionException {
        final Path tmpDir = Files.createTempDirectory("results");
        try {
            writer.prepareWriting(tmpDir)
                .writeAttributs(session)
                .writeMetadataJSON()
                .writeResults()
                .writeAdditionalValues();

            // The client is requested only after all files are written, and disconnect runs
            // whether or not the upload succeeds.
            final FTPClient ftp = ftpSupplier.get();
            try (Stream<Path> files = Files.list(tmpDir)) {
                files.forEach(p -> {
                    final String fileName = p.getFileName().toString();
                    if (Files.isRegularFile(p)) {
                        try (InputStream stream = Files.newInputStream(p)) {
                            if (!ftp.storeFile(fileName, stream))
                                throw new RhomeoRuntimeException("A file cannot be copied via FTP : ".concat(fileName));
                        } catch (IOException ex) {
                            throw new RhomeoRuntimeException(ex);
                        }
                    }
                });
            } finally {
                ftp.disconnect();
            }
        } catch (RhomeoRuntimeException e) {
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            else
                throw e;
        } finally {
            // A failed cleanup is only logged so it cannot replace an exception already thrown by
            // the upload.
            try {
                IOUtilities.deleteRecursively(tmpDir);
            } catch (Exception e) {
                RhomeoCore.LOGGER.log(Level.WARNING, "Cannot clear temporary data", e);
            }
        }
    }

    /**
     * Returns the main result file only when the item's folder holds something and that file is
     * readable.
     */
    public Optional<Path> getMainResults(final DashboardResultItem item) throws IOException {
        final Optional<Path> directory = getDirectory(item);
        if (directory.isPresent()) {
            final Path root = directory.get();
            final Path results = root.resolve(ResultWriter.RESULT_FILE_NAME);
            if (Files.isReadable(results)) {
                return Optional.of(results);
            }
        }
        
        return Optional.empty();
    }
    
    /**
     * Same lookup as getMainResults, for the additional result file.
     */
    public Optional<Path> getAdditionalResults(final DashboardResultItem item) throws IOException {
        final Optional<Path> directory = getDirectory(item);
        if (directory.isPresent()) {
            final Path root = directory.get();
            final Path results = root.resolve(ResultWriter.ADDITIONAL_RESULT_FILE_NAME);
            if (Files.isReadable(results)) {
                return Optional.of(results);
            }
        }
        
        return Optional.empty();
    }
    
    public Optional<SerializableDataContext> readMetadata(final DashboardResultItem item) throws IOException {
        final Optional<Path> directory = getDirectory(item);
        if (directory.isPresent()) {
            final Path root = directory.get();
            final Path results = root.resolve("metadata.json");
            if (Files.isReadable(results)) {
                try (BufferedReader reader = Files.newBufferedReader(results, StandardCharsets.UTF_8)) {
                    // Jackson parse errors are IOException subclasses and propagate to the caller.
                    final ObjectMapper mapper = new ObjectMapper();
                    return Optional.of(mapper.readValue(reader, SerializableDataContext.class));
                }
            }
        }
        
        return Optional.empty();
    }
    
    /**
     * Gives empty when the site or indicator name is null or empty, the site is unknown, or the
     * folder is missing or empty; year 2020 resolves to RESULT_PATH/hash/indicator/2020.
     */
    private Optional<Path> getDirectory(final DashboardResultItem target) throws IOException {
        if (target.getSite() == null
                || target.getSite().isEmpty()
                || target.getIndicator() == null
                || target.getIndicator().isEmpty()) return Optional.empty();
        
        final Site site = siteRepo.findOne(target.getSite());
        if (site == null) return Optional.empty();
        final String sha1 = GeometryUtils.getSha1(site.getGeometry());
        final Path root = RhomeoCore.RESULT_PATH.resolve(sha1).resolve(target.getIndicator()).resolve(Integer.toString(target.getYear()));
        if (Files.isDirectory(root)) {
            try (Stream<Path> content = Files.list(root)) {
                // findAny only checks that the folder has at least one entry; it does not check
                // which files are there.
                if (content.findAny().isPresent()) {
                    return Optional.of(root);
                }
            }
        }
        return Optional.empty();
    }
}
