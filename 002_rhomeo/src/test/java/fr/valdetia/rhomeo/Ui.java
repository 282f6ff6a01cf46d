package fr.valdetia.rhomeo;

import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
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
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the program once for the UI tests (toolkit, EPSG database, Spring context, main window)
 * and answers its dialogs: each alert's text is kept, and YES or OK is pressed (NO to an offer
 * to export).
 */
final class Ui {

    static FXRhomeoWizard wizard;
    static final List<String> ALERTS = new CopyOnWriteArrayList<>();

    private Ui() {
    }

    static synchronized FXRhomeoWizard start() throws Exception {
        if (wizard == null) {
            try {
                Platform.startup(() -> {});
            } catch (IllegalStateException e) {
                // Already started.
            }
            Platform.setImplicitExit(false);
            RhomeoCore.initEpsgDB();
            open();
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

    private static void open() {
        new ClassPathXmlApplicationContext(RhomeoCore.SPRING_CONTEXT_XML);
        wizard = Session.getInstance().getBean(FXRhomeoWizard.class);
        fx(() -> {
            final Stage stage = new Stage();
            stage.setScene(new Scene(wizard, 1200, 800));
            stage.show();
            Rhomeo.restoreState();
            return null;
        });
    }

    /**
     * Quits as the main window does, then starts again.
     */
    static synchronized FXRhomeoWizard restart() {
        fx(() -> {
            wizard.getScene().getWindow().hide();
            return null;
        });
        Session.getInstance().close();
        open();
        return wizard;
    }

    private static void answerDialogs() {
        for (Window w : Window.getWindows().toArray(new Window[0])) {
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane && w.isShowing()) {
                final DialogPane pane = (DialogPane) w.getScene().getRoot();
                ALERTS.add(String.valueOf(pane.getContentText()));
                // Offers to export first are declined: a file chooser cannot be answered.
                final boolean export = String.valueOf(pane.getContentText()).contains("exporter");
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
        final Path source = Paths.get("../stubs/ftp/referentiels");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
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
        for (int i = 0; i < 100; i++) {
            final Process search = new ProcessBuilder("xdotool", "search", "--name", title).start();
            final String id = new String(search.getInputStream().readAllBytes()).trim();
            if (search.waitFor() == 0 && !id.isEmpty()) {
                final String window = id.split("\\s+")[0];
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

    static <T> T fx(final Callable<T> callable) {
        return Rhomeo.fxRunAndWait(callable);
    }

    static <T> T node(final Node root, final String id) {
        return (T) root.lookup("#" + id);
    }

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
        for (int i = 0; i < 100; i++) {
            if (Boolean.TRUE.equals(fx(condition))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Condition not met in time");
    }
}
