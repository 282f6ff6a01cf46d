/*
 * Finds, downloads, deletes and decodes the versioned CSV files of one kind of reference, with one
 * manager shared per reference name. refresh scans the local reference folder and the FTP folder
 * of the same name, and fills the installed and distant maps with each file whose first line
 * matches the reference bean's properties. install reads distant, downloads into the local folder
 * and adds the file to installed; uninstall deletes the file and drops it from installed and from
 * the values cache. getValues decodes an installed file through that cache. refresh must have run
 * before install or getValues can find a version, and the operations set keeps two install or
 * uninstall tasks off the same version at once.
 */
package fr.valdetia.rhomeo.core.data;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.core.CSVDecoder;
import fr.valdetia.rhomeo.core.CSVMapper;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;

import javax.validation.constraints.NotNull;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.sis.util.ArgumentChecks;
import org.apache.sis.util.collection.Cache;

/**
 * Manages references for a given {@link ReferenceDescription}
 *
 * @param <T> Reference type
 */
public class ReferenceManager<T extends Reference> {

    /**
     * Matches a name ending in dot-separated digits, optionally followed by four characters such
     * as ".csv", ignoring case; group 1 is the version text. For example, "ref-1.2.3.csv" matches
     * from "1", and group 1 is "1.2.3"; "notes.txt" has no final digits and is skipped.
     */
    private static final Pattern REF_FILE_PATTERN
            = Pattern.compile("(?i)(\\d+(?:\\.\\d+)*)(.csv)?$");
    /**
     * Shared managers keyed by descriptor name, so every descriptor with the same name gets the
     * first manager built for that name.
     */
    private static final Cache<String, ReferenceManager> INSTANCES
            = new Cache<>(13, 13, true);

    /**
     * The cache runs the constructor lambda only when no manager exists yet for the name, so
     * introspection happens once per name while cached.
     */
    public static <R extends Reference> ReferenceManager<R> getOrCreate(
            ReferenceDescription<R> descriptor)
            throws IntrospectionException {

        try {

            return INSTANCES.getOrCreate(descriptor.getName(),
                    () -> new ReferenceManager<>(descriptor));
        } catch (IntrospectionException | RuntimeException ex) {
            // Introspection and runtime failures reach the caller unchanged; only other checked
            // exceptions from the cache are wrapped below.
            throw ex;
        } catch (Exception e) {
            // Should not happen
            throw new RhomeoRuntimeException(e);
        }
    }

    private final ReferenceDescription<T> refType;
    /**
     * Bean properties of the reference type, with those of Object excluded; every header check
     * compares a first line against them.
     */
    private final BeanInfo refInfo;
    /**
     * Local folder named after the reference; the same name is used as the FTP folder.
     */
    private final Path refDir;
    /**
     * Version to local file, rebuilt by refresh, added to by install and removed from by
     * uninstall; getValues can only load versions found here.
     */
    private final ObservableMap<Version, Path> installed;
    /**
     * Version to FTP entry, rebuilt by refresh; install can only download versions found here.
     */
    private final ObservableMap<Version, FTPFile> distant;

    // TODO do a limited FIFO cache for references values by instance ?
    private final Cache<Version, List<T>> loadedVersions = new Cache<>(2, 0, false);
    /**
     * Weak, so keeping the last list here does not stop it from being collected once callers and
     * the cache drop it.
     */
    private WeakReference<List<T>> lastLoaded;

    /**
     * List of currently running operation version
     */
    private final Set<Version> operations;

    // TASKS
    private Task refreshTask;

    private ReferenceManager(@NotNull final ReferenceDescription<T> refType)
            throws IntrospectionException {
        this.refType = refType;
        final String refName = refType.getName();
        // The name must not be empty, since it becomes both the local folder and the FTP folder
        // name.
        ArgumentChecks.ensureNonEmpty("Reference type name", refName);
        // Stopping at Object keeps properties such as getClass out of the header check.
        refInfo = Introspector.getBeanInfo(refType.getReferenceType(), Object.class);

        this.refDir = RhomeoCore.REFERENCE_PATH.resolve(refName);
        installed = FXCollections.observableMap(new HashMap<>());
        distant = FXCollections.observableMap(new HashMap<>());
        operations = new HashSet<>();
    }

    /**
     * List installed versions of this manager's references, and the versions
     * available on the FTP.
     *
     * @return A {@link Task} refreshing the versions known by this
     * {@link ReferenceManager}.
     */
    public synchronized Task<ReferenceManager> refresh() {
        // A new task is built only when there is none or the last one finished; until then every
        // call returns the same task, so callers share one scan. The task is returned unstarted,
        // and the caller must run it.
        if (refreshTask == null || refreshTask.isDone()) {
            refreshTask = new Task<ReferenceManager>() {

                @Override
                protected ReferenceManager call() throws Exception {

                    updateTitle("Recherche de versions : " + refType.getTitle());
                    updateMessage("Vérification des versions installées");

                    // Clearing first drops versions whose files were removed since the last scan.
                    installed.clear();
                    // Creating the folder first means the walk does not fail on a first run with
                    // no folder yet.
                    Files.createDirectories(refDir);
                    // The walk also visits subfolders; if two files carry the same version, the
                    // one visited last wins.
                    Files.walkFileTree(refDir, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(
                                final Path file,
                                final BasicFileAttributes attrs)
                                throws IOException {
                            // Only the file name is matched, so digits in folder names do not
                            // count.
                            final Matcher matcher = REF_FILE_PATTERN.matcher(
                                    file.getFileName().toString());
                            // A name match alone is not enough: the file is opened and its first
                            // line must be a valid header.
                            if (matcher.find() && isValid(file)) {
                                installed.put(new Version(matcher.group(1)), file);
                            }
                            return super.visitFile(file, attrs);
                        }

                    });

                    updateMessage("Vérification des versions disponibles sur le FTP");
                    distant.clear();
                    // A fresh connection per refresh, closed in the finally below whatever
                    // happens.
                    FTPClient ftp = Session.getInstance().connectResultFTP();

                    try {
                        // If the reference has no folder on the server, distant stays empty and
                        // the task still succeeds.
                        if (ftp.changeWorkingDirectory(refType.getName())) {

                            // The filter does the real work: each accepted file is put into
                            // distant while listing, and the array that listFiles returns is not
                            // used.
                            ftp.listFiles(".", (file) -> {

                                // Folders and empty files are skipped without opening a transfer.
                                if (file.isFile() && file.getSize() > 0) {
                                    final Matcher matcher = REF_FILE_PATTERN.matcher(file.getName());
                                    if (matcher.find()) {
                                        boolean added = false;
                                        boolean opened = false;

                                        // Only the first line is read before the stream is closed.
                                        // A file the server cannot open gives no stream.
                                        try (InputStream retStream = ftp.retrieveFileStream(file.getName())) {

                                            opened = retStream != null;
                                            // Only the header line is read, so a large file is not
                                            // downloaded during a refresh.
                                            if (opened && isValid(retStream)) {
                                                distant.put(new Version(matcher.group(1)), file);
                                                added = true;
                                            }
                                        } catch (IOException ex) {
                                            RhomeoCore.LOGGER.log(Level.WARNING,
                                                    "An error occurred while reading an FTP file : "
                                                    + file.getName(), ex);
                                        } finally {
                                            // The file transfer must be completed before the next FTP
                                            // command; a transfer that never opened has nothing to complete.
                                            try {
                                                if (opened && !ftp.completePendingCommand()) {
                                                    final int replyCode = ftp.getReplyCode();
                                                    final String replyMessage = ftp.getReplyString();
                                                    Supplier<String> msgSupplier = () -> {
                                                        StringBuilder builder
                                                        = new StringBuilder("Error on pending command completion.");
                                                        builder.append(System.lineSeparator()).append("File : ").append(file.getName());
                                                        builder.append(System.lineSeparator()).append("Reply code : ").append(replyCode);
                                                        builder.append(System.lineSeparator()).append("Reply message : ").append(replyMessage);
                                                        return builder.toString();
                                                    };
                                                    // A failed completion is only logged at INFO, and
                                                    // the loop goes on to the next file.
                                                    RhomeoCore.LOGGER.log(Level.INFO, msgSupplier);
                                                }
                                            } catch (IOException ex) {
                                                RhomeoCore.LOGGER.log(Level.WARNING,
                                                        "An error occurred while trying to complete pending command for FTP file : "
                                                        + file.getName(), ex);
                                            }
                                        }

                                        // True only when the header was valid, matching whether
                                        // the version went into distant.
                                        return added;
                                    }
                                }
                                return false;
                            });
                        }
                    } finally {
                        try {
                            ftp.disconnect();
                        } catch (IOException ex) {
                            RhomeoCore.LOGGER.log(Level.WARNING,
                                    "An FTP client cannot be disconnected : References.",
                                    ex);
                        }
                    }

                    // Returning the manager lets the task's value handler read the refreshed
                    // version sets.
                    return ReferenceManager.this;
                }

            };
        }
        return refreshTask;
    }

    /**
     * Key set of the observable map, so later refreshes and installs show through it.
     */
    public Set<Version> getDistantVersions() {
        return distant.keySet();
    }

    /**
     * Key set of the observable map, changed by refresh, install and uninstall.
     */
    public Set<Version> getInstalledVersions() {
        return installed.keySet();
    }

    /**
     * The check here only rejects early; the version is claimed only when the task runs, since
     * another task may start in between.
     */
    public Task install(@NotNull final Version toInstall)
            throws IllegalStateException {

        synchronized (operations) {
            if (operations.contains(toInstall)) {
                throw new IllegalStateException("An operation is already running for "
                        + "version " + toInstall.toString() + " of list "
                        + refType.getName());
            }
        }
        return new Task() {

            @Override
            protected Object call() throws Exception {

                boolean alreadyRunning;
                synchronized (operations) {
                    // add returns false when another task already holds this version, so the claim
                    // and the check are one step under the lock.
                    alreadyRunning = !operations.add(toInstall);
                }
                try {
                    if (alreadyRunning) {
                        updateMessage("An operation is already running for version "
                                + toInstall.toString() + " of list "
                                + refType.getName());
                        // Cancelling marks the task cancelled instead of failing it, and call then
                        // returns false.
                        cancel();
                    } else if (!installed.containsKey(toInstall)) {

                        updateTitle("Téléchargement " + toInstall.toString());

                        // Only versions found by the last refresh can be installed; for example, a
                        // version added on the server since then is rejected until refresh runs
                        // again.
                        final FTPFile ftpFile = distant.get(toInstall);
                        if (ftpFile == null) {
                            throw new IllegalArgumentException("Queried version is not "
                                    + "available : " + toInstall.toString());
                        }

                        // Named "<version>.csv" so that the next local scan matches it and reads
                        // back the same version.
                        final Path newRef = refDir.resolve(toInstall.toString() + ".csv");
                        FTPClient ftp = Session.getInstance().connectResultFTP();
                        try {
                            // A failed change of folder or download leaves nothing installed.
                            boolean retrieved = ftp.changeWorkingDirectory(refType.getName());
                            try (OutputStream out = Files.newOutputStream(newRef)) {
                                retrieved = retrieved && ftp.retrieveFile(ftpFile.getName(), out);
                            }
                            if (!retrieved) {
                                Files.deleteIfExists(newRef);
                                throw new IOException("Cannot download version " + toInstall + " of " + refType.getName() + " : " + ftp.getReplyString());
                            }
                        } finally {
                            try {
                                ftp.disconnect();
                            } catch (IOException ex) {
                                RhomeoCore.LOGGER.log(Level.WARNING,
                                        "An FTP client cannot be disconnected : References.",
                                        ex);
                            }
                        }

                        // The version is recorded only after a full download; a failure throws
                        // above and leaves installed unchanged.
                        installed.put(toInstall, newRef);
                        return newRef;
                    } else {
                        updateMessage("Queried version is already installed : "
                                + toInstall.toString());
                        cancel();
                    }
                } finally {
                    synchronized (operations) {
                        // Only the task that claimed the version frees it, so a rejected duplicate
                        // does not release the running task's claim.
                        if (!alreadyRunning) {
                            operations.remove(toInstall);
                        }
                    }
                }
                // Reached only on the cancelled paths; a completed download returns the new path
                // above.
                return false;
            }
        };
    }

    /**
     * Same claim pattern as install: an early rejection here and the real claim inside the task.
     */
    public Task uninstall(@NotNull final Version toUninstall)
            throws IllegalStateException {

        synchronized (operations) {
            if (operations.contains(toUninstall)) {
                throw new IllegalStateException("An operation is already running for "
                        + "version " + toUninstall.toString() + " of list "
                        + refType.getName());
            }
        }

        return new Task() {

            @Override
            protected Object call() throws Exception {

                boolean alreadyRunning;
                synchronized (operations) {
                    // Under the lock, so install and uninstall tasks on the same version exclude
                    // each other.
                    alreadyRunning = !operations.add(toUninstall);
                }
                try {
                    if (alreadyRunning) {
                        updateMessage("An operation is already running for version "
                                + toUninstall.toString() + " of list "
                                + refType.getName());
                        cancel();
                    } else if (installed.containsKey(toUninstall)) {

                        updateTitle("Suppression " + toUninstall.toString());

                        final Path toDelete = installed.get(toUninstall);
                        // Files.delete throws if the file is already gone; the map entry then
                        // stays, since the removal below is skipped.
                        Files.delete(toDelete);
                        // Drops decoded values so a later getValues cannot return data for a
                        // deleted version.
                        loadedVersions.remove(toUninstall);

                        // updates map
                        return installed.remove(toUninstall);
                    } else {
                        // Also reached when refresh has not yet listed the version locally.
                        updateMessage("Queried version is already uninstalled : "
                                + toUninstall.toString());
                        cancel();
                    }

                } finally {
                    synchronized (operations) {
                        if (!alreadyRunning) {
                            operations.remove(toUninstall);
                        }
                    }
                }
                // Reached only on the cancelled paths; a completed delete returns the removed path
                // above.
                return false;
            }
        };

    }

    private boolean isValid(@NotNull final Path file) throws IOException {
        // Both overloads read only the first line as UTF-8 and check it as the header.
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return isValidHeader(reader.readLine());
        }
    }

    private boolean isValid(@NotNull final InputStream file) throws IOException {

        // Closing the readers also closes the given stream, which for FTP ends the transfer before
        // completePendingCommand runs.
        try (final InputStreamReader in = new InputStreamReader(file, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(in)) {
            return isValidHeader(reader.readLine());
        }
    }

    private boolean isValidHeader(@NotNull final String firstLine) {
        // Header columns are split on ';' and checked against the reference bean's properties.
        return CSVMapper.isValidHeader(firstLine, ';', refInfo);
    }

    /**
     * Returns the given version reference values. If the given reference is not
     * already loaded, loads it from append CSV files. The result list is
     * unmodifiable. This method should not be called from the JavaFX
     * application thread, as it loads files and could be very slow.
     *
     * @param toLoad The required version to load.
     * @return A {@link List} containing the reference
     * @throws IllegalArgumentException If the required version is not installed
     * @throws RhomeoRuntimeException If an exception has been thrown while
     * decoding
     */
    public synchronized List<T> getValues(final Version toLoad)
            throws IllegalArgumentException, RhomeoRuntimeException {

        try {
            // Each version is decoded once and then served from the cache while it stays there;
            // the lambda runs only on a cache miss.
            final List<T> result = loadedVersions.getOrCreate(toLoad, () -> {
                final Path p = installed.get(toLoad);
                // Happens when the version is not installed or refresh has not run yet; the catch
                // below wraps this into RhomeoRuntimeException like any other failure.
                if (p == null) {
                    throw new IllegalArgumentException("Queried version is not installed, "
                            + "or the manager has not been refreshed yet !");
                }
                // Wrapped as unmodifiable because the same list instance is handed to every caller
                // and kept in the cache.
                return Collections.unmodifiableList(
                        new CSVDecoder<T>(p, refType.getReferenceType(),
                                StandardCharsets.UTF_8)
                                .decode());
            });
            // save a weak reference to the last loaded
            lastLoaded = new WeakReference<>(result);
            return result;
        } catch (Exception ex) {
            // Decoding errors and the missing-version case both come out as
            // RhomeoRuntimeException.
            throw new RhomeoRuntimeException(ex);
        }
    }

    /**
     * Returns the last called {@link ReferenceManager#getValues(Version) }. The
     * returned list is the same instance and could be null if it has been
     * caught by the Garbage collector.
     *
     * @return An {@link Optional} containing the lasted loaded list.
     *
     */
    public synchronized Optional<List<T>> getLastLoaded() {
        // Null only until the first successful getValues; after that the list may still have been
        // collected, which gives an empty Optional too.
        if (lastLoaded == null) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(lastLoaded.get());
        }
    }
}
