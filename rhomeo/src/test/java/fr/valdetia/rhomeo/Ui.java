/*
 * Drives the program for the UI tests inside one JVM. start runs the program's own main on a
 * daemon thread once and waits for the main window. It then starts a second daemon thread that
 * queues answerDialogs on the FX thread every 100 ms. restart quits and starts again without
 * ending the toolkit, and awaitWizard replaces the static wizard each time, so tests reading
 * Ui.wizard follow it. The other helpers run code on the FX thread, find nodes by id, reach
 * private members by reflection, poll conditions, copy reference files and type into native file
 * dialogs with xdotool.
 */
package fr.valdetia.rhomeo;

import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.fx.FXInitialDialogPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;


/**
 * Starts the program once for the UI tests, through its own start, and answers its dialogs:
 * each alert's text is kept, and YES or OK is pressed (NO to an offer to export).
 */
final class Ui {

    /**
     * The current main wizard: null before the first start, and replaced at every restart.
     */
    static FXRhomeoWizard wizard;
    /**
     * Every answered dialog's text, in order. It is copy-on-write because answerDialogs adds to it
     * on the FX thread while tests read it on their own thread.
     */
    static final List<String> ALERTS = new CopyOnWriteArrayList<>();
    /**
     * Set by each awaitWizard: true when the initial dialog was found over the new window and
     * closed.
     */
    static boolean disclaimer;

    private Ui() {
    }

    /**
     * synchronized together with the null check, so the program is launched once per JVM; later
     * calls just return the current wizard.
     */
    static synchronized FXRhomeoWizard start() throws Exception {
        if (wizard == null) {
            // The program's own start, as the desktop runs it; launch() returns only at exit.
            final Thread main = new Thread(() -> Rhomeo.Main.main(new String[0]), "Rhomeo main");
            // A daemon thread, because launch blocks until the application exits and must not keep
            // the JVM alive after the tests.
            main.setDaemon(true);
            main.start();
            awaitWizard();
            // A restart hides every window a moment: the toolkit stays.
            Platform.setImplicitExit(false);
            // Loops until interrupted, so dialogs opened at any time, including during restarts,
            // are answered within about 100 ms.
            final Thread answering = new Thread(() -> {
                while (true) {
                    Platform.runLater(Ui::answerDialogs);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            answering.setDaemon(true);
            answering.start();
        }
        return wizard;
    }

    /**
     * Waits for a new main window of the program, and keeps its wizard.
     */
    private static void awaitWizard() throws Exception {
        // previous is compared by identity; the loop stops as soon as a different wizard is
        // showing.
        final FXRhomeoWizard previous = wizard;
        // Up to 600 rounds of 100 ms, about a minute, since the first start includes the whole
        // program startup.
        for (int i = 0; i < 600 && wizard == previous; i++) {
            Thread.sleep(100);
            // Ui.fx cannot run before the toolkit is up, so rounds are skipped until isStarted
            // succeeds.
            if (!isStarted()) {
                continue;
            }
            // orElse(previous) keeps the old wizard when no new one shows yet, so the loop goes
            // on.
            wizard = fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof FXRhomeoWizard)
                    .map(w -> (FXRhomeoWizard) w.getScene().getRoot()).filter(w -> w != previous).findFirst().orElse(previous));
        }
        if (wizard == previous) {
            throw new AssertionError("The main window did not show");
        }
        // The disclaimer shown over it is read, then closed as the user does.
        disclaimer = fx(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof FXInitialDialogPane) {
                    ((Button) node(w.getScene().getRoot(), "uiClose")).fire();
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Platform.runLater throws IllegalStateException while the FX toolkit is not initialized, so
     * queuing an empty runnable serves as the probe.
     */
    private static boolean isStarted() {
        try {
            Platform.runLater(() -> {});
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Quits as the main window does, then starts again as the program starts.
     */
    static synchronized FXRhomeoWizard restart() throws Exception {
        fx(() -> {
            // Hiding the main window stands for quitting. The toolkit survives because implicit
            // exit was turned off in start.
            wizard.getScene().getWindow().hide();
            return null;
        });
        // The session is closed on the test thread, between the hide and the new start.
        Session.getInstance().close();
        fx(() -> {
            // The application's start runs on the FX thread with a new Stage, as launch would call
            // it.
            new Rhomeo().start(new Stage());
            return null;
        });
        // awaitWizard waits for a wizard other than the one just hidden and closes the initial
        // dialog again.
        awaitWizard();
        return wizard;
    }

    /**
     * Runs on the FX thread. At most one dialog is answered per call, because the method returns
     * after firing a button; other open dialogs wait for the next round. A dialog with none of the
     * expected buttons has its window closed instead.
     */
    private static void answerDialogs() {
        for (Window w : Window.getWindows().toArray(new Window[0])) {
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane && w.isShowing()) {
                final DialogPane pane = (DialogPane) w.getScene().getRoot();
                // String.valueOf turns absent content text into "null", so the list never holds
                // null.
                ALERTS.add(String.valueOf(pane.getContentText()));
                // Offers to export first are declined: a file chooser cannot be answered.
                final boolean export = String.valueOf(pane.getContentText()).contains("exporter");
                // Export offers get NO; all other dialogs get YES, or OK when there is no YES.
                for (ButtonType type : export ? new ButtonType[]{ButtonType.NO} : new ButtonType[]{ButtonType.YES, ButtonType.OK}) {
                    final Node button = pane.lookupButton(type);
                    if (button instanceof Button) {
                        ((Button) button).fire();
                        return;
                    }
                }
                ((Stage) w).close();
            }
        }
    }

    /**
     * Installs the sample reference tables of stubs/ftp, as if downloaded.
     */
    static void installReferences() throws IOException {
        // A relative path, resolved against the working directory the tests run in.
        final Path source = Paths.get("../stubs/ftp/referentiels");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // relativize keeps each file's subfolders under REFERENCE_PATH, and
                // REPLACE_EXISTING lets repeated installs overwrite files already there.
                final Path target = RhomeoCore.REFERENCE_PATH.resolve(source.relativize(p).toString());
                Files.createDirectories(target.getParent());
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Answers the desktop's file dialog of the given title with a path, typed with xdotool.
     */
    static void chooseFile(final String title, final Path file) throws Exception {
        // Up to 100 searches 100 ms apart. xdotool search prints the matching window ids one per
        // line; exit status 0 with output means a window of that title exists, and the first id is
        // used.
        for (int i = 0; i < 100; i++) {
            final Process search = new ProcessBuilder("xdotool", "search", "--name", title).start();
            final String id = new String(search.getInputStream().readAllBytes()).trim();
            if (search.waitFor() == 0 && !id.isEmpty()) {
                final String window = id.split("\\s+")[0];
                // Pauses before focusing and before pressing Return give the dialog time to be
                // ready and to take the typed path.
                Thread.sleep(500);
                new ProcessBuilder("xdotool", "windowfocus", "--sync", window).start().waitFor();
                // A proposed file name is replaced, not completed.
                new ProcessBuilder("xdotool", "key", "ctrl+a").start().waitFor();
                new ProcessBuilder("xdotool", "type", "--delay", "30", file.toAbsolutePath().toString()).start().waitFor();
                Thread.sleep(300);
                new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No file dialog " + title);
    }

    /**
     * Runs the callable through Rhomeo.fxRunAndWait and hands its result to the calling thread.
     */
    static <T> T fx(final Callable<T> callable) {
        return Rhomeo.fxRunAndWait(callable);
    }

    /**
     * The cast is unchecked, so a node of the wrong type fails only at the caller's assignment or
     * cast. A missing id gives whatever lookup returns for no match.
     */
    static <T> T node(final Node root, final String id) {
        return (T) root.lookup("#" + id);
    }

    /**
     * Looks for the declared field in the owner's class, then in each superclass. When no class
     * has it, the NoSuchFieldException from the top of the hierarchy is rethrown. setAccessible
     * reaches private fields.
     */
    static <T> T field(final Object owner, final String name) throws ReflectiveOperationException {
        Class<?> c = owner.getClass();
        while (true) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Searches only the runtime class's own declared methods, not inherited ones. The first method
     * with that name and parameter count is invoked, without checking argument types.
     */
    static <T> T call(final Object owner, final String name, final Object... args) throws ReflectiveOperationException {
        for (Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return (T) m.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Waits until the condition holds, at most ten seconds.
     */
    static void await(final Callable<Boolean> condition) throws Exception {
        // Each check runs on the FX thread; 100 rounds 100 ms apart give the ten seconds.
        for (int i = 0; i < 100; i++) {
            if (Boolean.TRUE.equals(fx(condition))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Condition not met in time");
    }
}
