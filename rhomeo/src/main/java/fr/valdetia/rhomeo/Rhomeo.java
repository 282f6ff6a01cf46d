/*
 * Starts the JavaFX application and holds the static helpers its screens share. Start-up shows a
 * splash screen while a background task loads the icon font, initializes the EPSG database and
 * builds the Spring context, reporting progress to the splash. When that task succeeds, the main
 * window shows the wizard bean, restores the last edition and may open the initial dialog. The
 * helpers cover loading views whose node is both root and controller, combo boxes, alerts, save
 * dialogs with a remembered folder, running code on the FX thread, table and spinner editing,
 * protocol documents and model archives. The host services captured in start are the shared state
 * that showDocument relies on.
 */
package fr.valdetia.rhomeo;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.core.CSVEncoder;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.state.StateManager;
import fr.valdetia.rhomeo.fx.FXInitialDialogPane;
import fr.valdetia.rhomeo.fx.FXRhomeoWizard;
import fr.valdetia.rhomeo.fx.FXSplashScreen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.geotoolkit.gui.javafx.util.ComboBoxCompletion;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The application: splash screen, EPSG database and Spring context, then the main window with
 * the wizard. Also the toolbox of the screens (views, dialogs, icons, FX thread helpers).
 */
public class Rhomeo extends Application {

    /**
     * Aliases of the core's logger and rounding cell factory, so screens can reach them through
     * this class.
     */
    public static final Logger LOGGER = RhomeoCore.LOGGER;

    public static final Callback ROUNDING_CELL_FACTORY = RhomeoCore.ROUNDING_CELL_FACTORY;

    /**
     * Where the FontAwesome font is, in its webjar.
     */
    private static final String FONT_AWESOME = "/META-INF/resources/webjars/font-awesome/4.7.0/fonts/fontawesome-webfont.ttf";

    /**
     * Where the protocol documents are: /fr/valdetia/rhomeo/docs/&lt;protocol name&gt;.pdf.
     */
    private static final String DOCS = "/fr/valdetia/rhomeo/docs/";

    /**
     * Every icon is loaded once, when this class is initialized, and the screens share the same
     * Image instances.
     */
    public static final Image ICON = icon("rhomeo");
    public static final Image ICON_WARNING_ORANGE = icon("warning_orange");
    public static final Image ICON_LONG_ARROW_RIGHT = icon("long_arrow_right");
    public static final Image ICON_EXCHANGE_GRAY = icon("exchange_gray");
    public static final Image ICON_STOP_RED = icon("stop_red");
    public static final Image ICON_COG = icon("cog");
    public static final Image ICON_CARET_UP = icon("caret_up");
    public static final Image ICON_CARET_DOWN = icon("caret_down");
    public static final Image ICON_EYE_GRAY = icon("eye_gray");
    public static final Image ICON_INFO_BLUE = icon("info_blue");
    public static final Image ICON_INFO_GREY = icon("info_grey");
    public static final Image ICON_DOWNLOAD_BLUE = icon("download_blue");
    public static final Image ICON_TRASH_BLUE = icon("trash_blue");
    public static final Image ICON_PENCIL_BLUE = icon("pencil_blue");
    public static final Image ICON_PENCIL_WHITE = icon("pencil_white");
    public static final Image ICON_CHECK_GRAY = icon("check_gray");
    public static final Image ICON_CHECK_GREEN = icon("check_green");
    public static final Image ICON_TIMES_RED = icon("times_red");
    public static final Image ICON_CIRCLE_GRAY = icon("circle_gray");
    public static final Image ICON_FILE_PDF = icon("file_pdf");
    public static final Image ICON_FILE_TEXT = icon("file_text");
    public static final Image ICON_LAPTOP = icon("laptop");

    /**
     * Set in start and read by showDocument. It stays null until the application has started.
     */
    private static HostServices hostServices;

    /**
     * Resolves /fr/valdetia/rhomeo/icons/<name>.png as a class path resource and builds the image
     * from its URL string.
     */
    private static Image icon(final String name) {
        return new Image(Rhomeo.class.getResource("/fr/valdetia/rhomeo/icons/" + name + ".png").toExternalForm());
    }

    /**
     * Starts the application. It lives apart from the application class, whose icons can only be
     * loaded once the toolkit runs.
     */
    public static class Main {

        public static void main(String[] args) {
            // The program speaks French, whatever the machine's language: dialogs, dates, messages.
            Locale.setDefault(Locale.FRANCE);
            // Launches this class, which is the application, even though main lives in the nested
            // Main class.
            launch(Rhomeo.class, args);
        }
    }

    @Override
    public void start(final Stage splashStage) {
        // Stored in a static field so that static helpers, and DocManager through showDocument,
        // can open documents without a reference to the application instance.
        hostServices = getHostServices();
        final FXSplashScreen splash = new FXSplashScreen();
        loadFXML(splash, FXSplashScreen.class);
        splashStage.initStyle(StageStyle.UNDECORATED);
        splashStage.getIcons().add(ICON);
        splashStage.setTitle(RhomeoCore.APPLICATION_TITLE);
        splashStage.setScene(new Scene(splash));
        splashStage.show();

        // The slow start-up steps run on a separate thread so that the splash keeps painting.
        // Progress goes 0, 1, 2 and 3 out of 3, one step for each stage.
        final Task<ClassPathXmlApplicationContext> init = new Task<ClassPathXmlApplicationContext>() {
            @Override
            protected ClassPathXmlApplicationContext call() throws Exception {
                updateProgress(0, 3);
                updateMessage("Chargement des polices");
                try (InputStream font = Rhomeo.class.getResourceAsStream(FONT_AWESOME)) {
                    // Registers the font so that styles can use its glyphs. The stream is closed
                    // once the font has been read.
                    Font.loadFont(font, 12);
                }
                updateProgress(1, 3);
                updateMessage("Initialisation de la base EPSG");
                RhomeoCore.initEpsgDB();
                updateProgress(2, 3);
                updateMessage("Chargement de l'application");
                // Building the context creates the beans that Session.getBean later returns, so no
                // screen can be built before this step.
                final ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(RhomeoCore.SPRING_CONTEXT_XML);
                updateProgress(3, 3);
                return ctx;
            }
        };
        // Task properties change on the FX thread, so binding them updates the splash label and
        // bar safely as the task advances.
        splash.uiProgressLabel.textProperty().bind(init.messageProperty());
        splash.uiProgressBar.progressProperty().bind(init.progressProperty());
        // Runs on the FX thread. The main window is shown before the splash closes, so there is
        // always an open window and JavaFX does not exit implicitly when the splash goes.
        init.setOnSucceeded(evt -> {
            showMainWindow();
            splashStage.close();
        });
        init.setOnFailed(evt -> {
            LOGGER.log(Level.SEVERE, "Cannot start the application", init.getException());
            // A bound text property cannot be set, so it is unbound before the error is written.
            // The splash stays open showing the error.
            splash.uiProgressLabel.textProperty().unbind();
            splash.uiProgressLabel.setText("Le démarrage a échoué : " + init.getException().getLocalizedMessage());
        });
        final Thread thread = new Thread(init, "Rhomeo start");
        // A daemon thread does not keep the JVM alive if the windows are closed while it is still
        // loading.
        thread.setDaemon(true);
        thread.start();
    }

    private void showMainWindow() {
        final Stage stage = new Stage();
        stage.setTitle(RhomeoCore.APPLICATION_TITLE);
        stage.getIcons().add(ICON);
        // The wizard is taken from the bean context, so it is built with its injected
        // dependencies.
        final Scene scene = new Scene(Session.getInstance().getBean(FXRhomeoWizard.class), 1200, 800);
        scene.getStylesheets().add("/fr/valdetia/rhomeo/theme.css");
        stage.setScene(scene);
        // Closing the main window closes the session, then stops both the FX toolkit and the JVM,
        // which also ends any remaining threads.
        stage.setOnCloseRequest(evt -> {
            Session.getInstance().close();
            Platform.exit();
            System.exit(0);
        });
        stage.show();
        // Restoring happens after the window is shown, so the restored state appears in a visible
        // wizard.
        restoreState();
        // The disclaimer is shown unless the preference was stored as false. A missing key counts
        // as true, so it always appears on the first run.
        if (Preferences.userNodeForPackage(FXInitialDialogPane.class).getBoolean(FXInitialDialogPane.DISPLAY_RULE_KEY, true)) {
            final Stage disclaimer = newStage();
            disclaimer.initOwner(stage);
            // Window-modal, so it blocks only the main window it belongs to.
            disclaimer.initModality(Modality.WINDOW_MODAL);
            final Scene dScene = new Scene(new FXInitialDialogPane());
            dScene.getStylesheets().add("/fr/valdetia/rhomeo/theme.css");
            disclaimer.setScene(dScene);
            disclaimer.show();
        }
    }

    /**
     * Brings back the protocol edition left at the last run, at the step it was in.
     */
    static void restoreState() {
        // Any failure is logged and ignored, so a broken saved state never prevents start-up; the
        // wizard then starts fresh.
        try {
            Session.getInstance().getBean(StateManager.class).restoreState();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot restore the last edition", e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Views and dialogs
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the view of a class, /&lt;package path&gt;/&lt;SimpleName&gt;.fxml, with the given node as
     * root and controller.
     */
    public static void loadFXML(final Node root, final Class<?> type) {
        // The resource is resolved relative to the type's package, for example a class X in
        // package a.b loads /a/b/X.fxml.
        final FXMLLoader loader = new FXMLLoader(type.getResource(type.getSimpleName() + ".fxml"));
        loader.setRoot(root);
        // The node serves as both root and controller, so the FXML must use fx:root and its fields
        // and handlers are bound onto the node itself.
        loader.setController(root);
        // Classes named in the FXML are resolved through the type's own class loader.
        loader.setClassLoader(type.getClassLoader());
        try {
            loader.load();
        } catch (IOException e) {
            // Wrapped unchecked so it can be called from constructors and initializers. A missing
            // FXML file fails here.
            throw new UncheckedIOException("Cannot load the view of " + type.getName(), e);
        }
    }

    public static void loadFXML(final Node root) {
        // Uses the runtime class, so a subclass loads its own FXML, not the one of the class that
        // calls this.
        loadFXML(root, root.getClass());
    }

    /**
     * Fills an editable combo box that completes what is typed. The list instance is kept, so a
     * live list stays live.
     */
    public static <T> void initComboBox(final ComboBox<T> comboBox, final ObservableList<T> items) {
        initComboBox(comboBox, items, null);
    }

    public static <T> void initComboBox(final ComboBox<T> comboBox, final ObservableList<T> items, final T selected) {
        // The given list is set as is, so later changes to it show up in the combo box.
        comboBox.setItems(items);
        comboBox.setEditable(true);
        ComboBoxCompletion.autocomplete(comboBox);
        // The one-argument overload passes null here.
        comboBox.getSelectionModel().select(selected);
    }

    /**
     * Shows a message, from any thread.
     */
    public static void showAlert(final Alert.AlertType type, final String message) {
        // Never blocks a background caller. Called on the FX thread, it runs at once and
        // showAndWait blocks until the alert is closed.
        fxRun(false, () -> {
            final Alert alert = new Alert(type, message);
            alert.setResizable(true);
            alert.showAndWait();
        });
    }

    /**
     * @return A new window with the application icon, neither initialized nor shown.
     */
    public static Stage newStage() {
        final Stage stage = new Stage();
        stage.getIcons().add(ICON);
        stage.setTitle(RhomeoCore.APPLICATION_TITLE);
        return stage;
    }

    /**
     * @return The file chosen to save to, null when the user cancels.
     */
    public static File askOutputFilePopup(final String name, final Node owner, final FileChooser.ExtensionFilter... filters) {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle("Enregistrer " + name);
        chooser.setInitialFileName(name);
        chooser.getExtensionFilters().addAll(filters);
        // All save dialogs share the Rhomeo.class key, so they all start in the last folder used
        // by any of them.
        final File previous = getPreviousPath(Rhomeo.class);
        if (previous != null) {
            chooser.setInitialDirectory(previous);
        }
        // A null owner, or one not yet in a scene, gives a dialog with no owner window.
        final File file = chooser.showSaveDialog(owner == null || owner.getScene() == null ? null : owner.getScene().getWindow());
        if (file != null) {
            // Only a confirmed choice updates the remembered folder. A cancel leaves it as it was.
            setPreviousPath(Rhomeo.class, file.getParentFile());
        }
        return file;
    }

    /**
     * @return The last folder used for the given key, null when none or when it no longer exists.
     */
    public static File getPreviousPath(final Class key) {
        // Folders are stored under the "paths" child of this package's preference node, keyed by
        // the class's full name.
        final String path = Preferences.userNodeForPackage(Rhomeo.class).node("paths").get(key.getName(), null);
        // A folder that has since been deleted or moved yields null, so the chooser falls back to
        // its own default folder.
        return path != null && new File(path).isDirectory() ? new File(path) : null;
    }

    public static void setPreviousPath(final Class key, final File folder) {
        // A null folder is ignored, which can happen when the chosen file has no parent.
        if (folder != null) {
            Preferences.userNodeForPackage(Rhomeo.class).node("paths").put(key.getName(), folder.getAbsolutePath());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // FX thread
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Runs on the FX thread: at once when already on it, otherwise later, waiting for the end or
     * not.
     */
    public static void fxRun(final boolean wait, final Runnable runnable) {
        // Running directly on the FX thread avoids waiting on a runLater that could only run after
        // this call returns, which would block forever.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else if (wait) {
            // Adapts the Runnable to a Callable so the waiting path of fxRunAndWait can be reused.
            fxRunAndWait(() -> {
                runnable.run();
                return null;
            });
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Runs on the FX thread and waits for the result; a failure is rethrown unchecked.
     */
    public static <T> T fxRunAndWait(final Callable<T> callable) {
        try {
            // Same reason as in fxRun: waiting on the FX thread for a task queued on that same
            // thread would never end.
            if (Platform.isFxApplicationThread()) {
                return callable.call();
            }
            final FutureTask<T> task = new FutureTask<>(callable);
            Platform.runLater(task);
            // Blocks until the FX thread has run the task. A failure inside the callable arrives
            // here as an ExecutionException and is rethrown wrapped in an IllegalStateException;
            // only the direct call on the FX thread rethrows a RuntimeException unchanged.
            return task.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Tables and editors
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Edits the next editable cell of the row after the given one; a null column starts with the
     * row's first editable cell.
     */
    public static void editNextCell(final TablePosition position) {
        final TableView table = position.getTableView();
        final ObservableList<TableColumn> columns = table.getVisibleLeafColumns();
        // The search stays on the same row and looks only at visible leaf columns. Starting at -1
        // makes the first step index 0, so a null column starts at the first column. For example,
        // with columns A, B and C where only C is editable and the position is in A, the loop
        // skips B and edits C.
        int index = position.getTableColumn() == null ? -1 : columns.indexOf(position.getTableColumn());
        // When no editable column follows, nothing is selected or edited.
        while (++index < columns.size()) {
            final TableColumn column = columns.get(index);
            if (column.isEditable()) {
                table.getSelectionModel().clearAndSelect(position.getRow(), column);
                table.edit(position.getRow(), column);
                return;
            }
        }
    }

    /**
     * @return The node itself when it is a combo box, else its first combo box descendant.
     */
    public static Optional<ComboBox> findComboBox(final Node node) {
        // A depth-first search that returns the first match in child order, or empty when none
        // exists.
        if (node instanceof ComboBox) {
            return Optional.of((ComboBox) node);
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                final Optional<ComboBox> found = findComboBox(child);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Makes the spinners of an editor commit typed text on focus loss and fill their cell.
     */
    public static void prepareSpinners(final Node node) {
        if (node instanceof Spinner) {
            final Spinner spinner = (Spinner) node;
            // Lets the spinner stretch to fill its cell.
            spinner.setMaxWidth(Double.MAX_VALUE);
            spinner.focusedProperty().addListener((obs, oldValue, focused) -> {
                if (!focused && spinner.isEditable()) {
                    // Zero steps leaves the number where it was, unlike any other step count.
                    spinner.increment(0);
                }
            });
            // Tab ends a cell edit with no focus loss: a typed number is the value as soon as it
            // reads back as typed ("1." waits for its next digit).
            spinner.getEditor().textProperty().addListener((obs, oldText, text) -> {
                // Checks the text on every change, with the value factory's own converter.
                final StringConverter converter = spinner.getValueFactory().getConverter();
                try {
                    final Object value = converter.fromString(text);
                    // With an integer converter, "12" reads as 12 and prints back as "12", so it
                    // is taken; "012" prints back as "12", so it waits.
                    if (value != null && text.equals(converter.toString(value))) {
                        spinner.getValueFactory().setValue(value);
                    }
                } catch (RuntimeException e) {
                    // Not a number yet.
                }
            });
        } else if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(Rhomeo::prepareSpinners);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Protocol documents
    ////////////////////////////////////////////////////////////////////////////

    /**
     * @return A button opening the document of the protocol with the desktop's viewer.
     */
    public static Button createProtocolDocumentButton(final Protocol protocol) {
        final Button button = new Button("Documentation", new ImageView(ICON_FILE_PDF));
        // The document is looked up on each click as /fr/valdetia/rhomeo/docs/<name>.pdf; for a
        // protocol X that is docs/X.pdf. A missing resource gives null, which DocManager reports
        // with a warning.
        button.setOnAction(evt -> Session.getInstance().getBean(DocManager.class).openDocument(Rhomeo.class.getResource(DOCS + protocol.getName() + ".pdf")));
        return button;
    }

    /**
     * Saves the model archive of a protocol, where the user chooses: a CSV template holding the
     * header of its statements, and its document.
     */
    public static void generateModelZip(final Protocol protocol, final Node owner) {
        // A cancelled dialog gives null, and nothing is written.
        final File target = askOutputFilePopup(protocol.getName() + "_modele.zip", owner, new FileChooser.ExtensionFilter("Archive ZIP", "*.zip"));
        if (target == null) {
            return;
        }
        try {
            // Starts with no file at the target, so no entries from an earlier archive can remain.
            Files.deleteIfExists(target.toPath());
            final Path template = Files.createTempFile(protocol.getName() + "_modele", ".csv");
            // Only the unique temporary name is kept. The file is deleted so the encoder writes
            // the path itself.
            Files.delete(template);
            // The encoder gets no rows, so the template holds only what it writes when there is no
            // data.
            new CSVEncoder<>(template, protocol.getDataType()).encode(Collections.emptyList(), true);
            try (FileSystem zip = RhomeoCore.toZipFileSystem(target.toPath())) {
                // The CSV entry is named <name>_modele.csv at the archive root.
                Files.copy(template, zip.getPath(protocol.getName() + "_modele.csv"));
                final URL doc = Rhomeo.class.getResource(DOCS + protocol.getName() + ".pdf");
                // A protocol without a document gives an archive holding only the CSV.
                if (doc != null) {
                    try (InputStream in = doc.openStream()) {
                        Files.copy(in, zip.getPath(protocol.getName() + ".pdf"), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            Files.delete(template);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot write the model archive", e);
            showAlert(Alert.AlertType.ERROR, "Impossible d'enregistrer l'archive modèle : " + e.getLocalizedMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Desktop and core
    ////////////////////////////////////////////////////////////////////////////

    public static void mail(final String address) {
        showDocument("mailto:" + address);
    }

    public static void browse(final URL url) {
        showDocument(url.toExternalForm());
    }

    /**
     * Opens a document or a link with the desktop's own program.
     */
    static void showDocument(final String uri) {
        // The host services are null before start has run, for example when these helpers are used
        // without the application, so the request is only logged.
        if (hostServices != null) {
            hostServices.showDocument(uri);
        } else {
            LOGGER.log(Level.WARNING, "No desktop to open {0}", uri);
        }
    }

    /**
     * These methods only delegate to RhomeoCore so screens need a single entry point.
     */
    public static boolean equivalent(final String first, final String second) {
        return RhomeoCore.equivalent(first, second);
    }

    public static CoordinateReferenceSystem getSiteCRS() throws FactoryException {
        return RhomeoCore.getSiteCRS();
    }

    public static String getVersion() {
        return RhomeoCore.getVersion();
    }
}
