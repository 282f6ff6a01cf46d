/*
 * Manages the backup state on disk under the restoration folder. Each save session gets a
 * directory named by a positive millisecond count, holding one subdirectory per workflow step, and
 * each subdirectory is handed to that step's StepStateManager. Changing the folder property pushes
 * fresh subfolders to every step manager and schedules deletion of the previous folder on the
 * shared pool. Session step changes stop saving the old step, create a folder when none is set or
 * when the step becomes null, and start saving the new step. `restoreState` must run while the
 * session has no step, and Trigger reruns a task on a pool thread each time it is armed.
 */
package fr.valdetia.rhomeo.core.state;

import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.sis.util.logging.Logging;
import org.geotoolkit.nio.IOUtilities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StateManager {

    /**
     * Package-visible so that step managers log to the same logger.
     */
    static final Logger LOGGER = Logging.getLogger("fr.valdetia.rhomeo.core.state");

    @Autowired
    private Session session;

    /**
     * Cached pool shared with step managers, which submit their save tasks here. It also runs
     * folder deletions and Trigger loops.
     */
    final ExecutorService threadPool;

    /** Current backup folder in use. */
    private final ReadOnlyObjectWrapper<Path> folder;

    /**
     * One manager per step. If two managers report the same step, the one registered later
     * replaces the earlier one.
     */
    private final Map<WorkflowStep, StepStateManager> stepManagers;

    /**
     * The restoration folder is created up front, so failing to create it makes bean creation
     * fail. The folder listener is attached before any step manager is registered.
     */
    StateManager() throws IOException {
        Files.createDirectories(RhomeoCore.RESTORATION_FOLDER);
        threadPool = Executors.newCachedThreadPool();
        stepManagers = new HashMap<>(WorkflowStep.values().length);
        folder = new ReadOnlyObjectWrapper<>(this, "state folder");
        folder.addListener(this::pathChanged);
    }

    @PostConstruct
    private void init(){
        // Registered after injection because the session field is null during construction.
        session.workflowStepProperty().addListener(this::stepChanged);
    }

    @Autowired
    private void initManagers(Collection<StepStateManager> stepManagers){
        for (final StepStateManager ssm : stepManagers) {
            this.stepManagers.put(ssm.getStep(), ssm);
        }
    }

    @PreDestroy
    private void shutdown(){
        threadPool.shutdown();
        try {
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            threadPool.shutdownNow();
        }
    }

    /**
     *
     * @return True if a backup has been read correctly.
     * @throws IOException If the restoration folder cannot be listed.
     */
    public synchronized boolean restoreState() throws IOException {
        // Restoring requests workflow steps from the session, which would clash with a session
        // already on a step.
        if (session.getWorkflowStep() != null) {
            throw new IllegalStateException("Cannot restore dataset while backup is running !");
        }

        final List<Path> dirs;
        if (folder.get() == null) {
            try (Stream<Path> list = Files.list(RhomeoCore.RESTORATION_FOLDER)) {
                // Keeps only directories whose name parses as a positive long: "12345" is kept,
                // while "0", "-5" and "backup" are skipped.
                dirs = list.filter((final Path input) -> {
                    if (!Files.isDirectory(input)) {
                        return false;
                    }
                    try {
                        return Long.parseLong(input.getFileName().toString()) > 0;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }).collect(Collectors.toList());
            }

            // Sorts numerically, oldest first: "20" comes before "100", whereas string order would
            // put "100" first.
            dirs.sort((Path o1, Path o2) -> {
                return Long.compare(Long.parseLong(o1.getFileName().toString()), Long.parseLong(o2.getFileName().toString()));
            });
        } else {
            dirs = new ArrayList<>(Collections.singletonList(folder.get()));
        }

        int stepCount = 0;
        final Iterator<Path> it = dirs.iterator();
        // Folders are tried oldest first until one restores at least one step. Each new
        // `folder.set` makes `pathChanged` schedule deletion of the previously tried folder.
        while (it.hasNext() && stepCount < 1) {
            this.folder.set(it.next());

            // Steps restore in enum order and stop at the first failure, or at the first step the
            // session refuses, so a later step is never restored without the earlier ones.
            while (stepCount < WorkflowStep.values().length && restoreStep(WorkflowStep.values()[stepCount])
                    && session.requestWorkflowStep(WorkflowStep.values()[stepCount])) {
                stepCount++;
            }
        }

        // A folder from which no step came back does not stay the working state.
        if (stepCount < 1) {
            // Setting null also makes `pathChanged` schedule deletion of that last folder.
            this.folder.set(null);
        }

        // Keep the last visited folder, delete all others.
        if (!dirs.isEmpty()) {
            // Removes the last visited folder from the list, so the loop below schedules deletion
            // of every other candidate, including folders never tried.
            it.remove();
            for (final Path p : dirs) {
                submitDeletion(p);
            }
        }

        return stepCount > 0;
    }

    /**
     * Names the new folder by the current millisecond count, which matches the pattern
     * `restoreState` looks for. If creation fails, the folder becomes null and step managers lose
     * their backup folder.
     */
    private synchronized void resetContext() {
        try {
            final Path newPath = RhomeoCore.RESTORATION_FOLDER.resolve(Long.toString(System.currentTimeMillis()));
            Files.createDirectories(newPath);
            this.folder.set(newPath);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Impossible to set a new restoration context.", ex);
            this.folder.set(null);
        }
    }

    public ReadOnlyObjectProperty<Path> folderProperty() {
        return folder.getReadOnlyProperty();
    }

    public Path getFolder() {
        return folder.get();
    }

    private boolean restoreStep(final WorkflowStep target) {
        final StepStateManager ssm = stepManagers.get(target);
        if (ssm != null) {
            return ssm.restoreStep();
        }
        return false;
    }

    private void startSaving(final WorkflowStep target) {
        final StepStateManager ssm = stepManagers.get(target);
        if (ssm != null) {
            ssm.startSaving();
        }
    }

    private void stopSaving(final WorkflowStep target) {
        final StepStateManager ssm = stepManagers.get(target);
        if (ssm != null) {
            ssm.stopSaving();
        }
    }

    /**
     * A step going back to null always creates a fresh folder, and through `pathChanged` the
     * previous backup is deleted.
     */
    private void stepChanged(ObservableValue<? extends WorkflowStep> obs, WorkflowStep oldStep, WorkflowStep newStep) {
        if (oldStep != null) {
            stopSaving(oldStep);
        }
        if (newStep != null){
            if (folder.get() == null) {
                resetContext();
            }
            startSaving(newStep);
        } else {
            resetContext();
        }
    }

    /**
     * Gives each registered manager a subdirectory named after its step constant, such as
     * ".../12345/RESULT". If creation fails, managers already updated keep their new folder and
     * the exception propagates, but the finally still schedules deletion of the old path.
     */
    private void pathChanged(ObservableValue<? extends Path> obs, Path oldPath, Path newPath) {
        try {
            if (newPath != null) {
                for (final Map.Entry<WorkflowStep, StepStateManager> entry : stepManagers.entrySet()) {
                    final Path subDir = newPath.resolve(entry.getKey().name());
                    try {
                        Files.createDirectories(subDir);
                    } catch (IOException ex) {
                        throw new RhomeoRuntimeException("Cannot create a backup directory", ex);
                    }
                    entry.getValue().setBackupFolder(subDir);
                }
            } else {
                for (final StepStateManager ssm : stepManagers.values()) {
                    ssm.setBackupFolder(null);
                }
            }
        } finally {
            if (oldPath != null) {
                submitDeletion(oldPath);
            }
        }

    }

    private void submitDeletion(final Path dir) {
        threadPool.submit(() -> {
            // Renames the pool thread, and the name stays on it when the thread is reused.
            Thread.currentThread().setName("State deletion");
            try {
                IOUtilities.deleteRecursively(dir);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Cannot remove directory ".concat(dir.toString()), ex);
            }
        });
    }

    /**
     * Creates a trigger which runs the given task each time it is armed.
     *
     * @param task The task to run.
     * @param name Name of the thread running the task, can be null.
     * @return The trigger wrapping the task.
     */
    Trigger prepareTask(final Callable task, final String name){
        return new Trigger(task, name);
    }

    /**
     * Wrapper around a task, triggerable at will.
     */
    class Trigger implements AutoCloseable {

        /**
         * Pending-run marker. Several arms before the worker reads it collapse into one run: armed
         * three times during a run, the task runs once more.
         */
        final AtomicBoolean flag = new AtomicBoolean(false);

        final Future taskState;

        private Trigger(final Callable task) {
            this(task, null);
        }

        private Trigger(final Callable task, final String name) {
            // The loop ends on interruption, either from `close` or from the pool being shut down
            // now. An interrupt during `wait` throws out of the task and completes its Future.
            taskState = threadPool.submit(() -> {
                final Thread thread = Thread.currentThread();
                if (name != null && !name.isEmpty()) {
                    thread.setName(name);
                }
                while (!thread.isInterrupted()) {
                    if (flag.getAndSet(false)) {
                        try {
                            task.call();
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "A state management task has failed.", e);
                        }
                    } else {
                        // The flag is checked again under the lock, so an arm between the test
                        // above and the wait is not lost.
                        synchronized(flag) {
                            if (!flag.get()) {
                                flag.wait();
                            }
                        }
                    }
                }
                return true;
            });
        }

        /**
         * Sets the flag before notifying, so a worker that has not reached `wait` yet still sees
         * the pending run.
         */
        public void arm() {
            flag.set(true);
            synchronized(flag){
                flag.notify();
            }
        }

        @Override
        public void close() {
            // Interrupts the worker thread, which is the only way its loop ends.
            taskState.cancel(true);
        }
    }

}
