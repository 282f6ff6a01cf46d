/*
 * Edits the session's dataset through two linked views: a group table whose items are statement
 * predicates, and a statement editor that shows the dataset items matching the selected group.
 * Edits made in the editor's list are copied back into the dataset by a list listener. Selecting a
 * validation violation selects its group and focuses the editor on the faulty property. CSV export
 * and import run as background tasks. A change flag is kept up to date by a listener on the
 * dataset and cleared by a successful export, and it decides whether the user is asked to save
 * before an import or before the next workflow step.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import static fr.valdetia.rhomeo.Rhomeo.ICON_FILE_TEXT;
import static fr.valdetia.rhomeo.Rhomeo.ICON_TRASH_BLUE;
import static fr.valdetia.rhomeo.Rhomeo.getPreviousPath;
import static fr.valdetia.rhomeo.Rhomeo.setPreviousPath;
import fr.valdetia.rhomeo.api.data.ObjectWrapper;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.ui.FilterTable;
import fr.valdetia.rhomeo.api.ui.FilterTableSpi;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.core.CSVDecoder;
import fr.valdetia.rhomeo.core.CSVEncoder;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.fx.validation.FXValidationPane;
import fr.valdetia.rhomeo.preferences.csv.CSVPreferences;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker.State;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;
import javax.validation.Path;

import org.apache.sis.util.ArgumentChecks;
import org.geotoolkit.gui.javafx.util.TaskManager;
import org.geotoolkit.internal.GeotkFX;
import org.geotoolkit.util.collection.CloseableIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Main data editor pane with a {@link FilterTable} representing a
 * predefined or a custom edition component and other general commands.
 */
@Component
@Scope(value = "prototype")
@Lazy
public class FXDatasetPane extends VBox {

    /**
     * Case-insensitive test for a name ending in ".csv"; chooseCSV keeps "data.CSV" as is but
     * turns "data.txt" into "data.txt.csv".
     */
    private static final Pattern CSV_SUFFIX = Pattern.compile("(?i)\\.csv$");

    @Autowired
    private CSVPreferences csvPrefs;

    @Autowired
    private Session session;

    /**
     * All injected table providers; init takes the first one whose protocol is the very same
     * object as the session's protocol.
     */
    @Autowired
    private List<FilterTableSpi> pointTableSpis;

    /**
     * Each item is a predicate over statements; the selected one filters the dataset items handed
     * to the editor.
     */
    private FilterTable<Predicate> uiGroupTable;

    /**
     * Stays null when the session has no editor for the protocol's data type; deleteDataset and
     * selectedErrorChanged check for this, and addPoint relies on its button being hidden in that
     * case.
     */
    private StatementEditor<Statement> uiStatementEditor;

    /**
     * Injected validator pane, placed in the validation container; its warning and error lists
     * drive selectedErrorChanged.
     */
    @Autowired
    private FXValidationPane uiValidator;

    @FXML
    private Button uiDisplayDocumentation;

    @FXML
    private Button uiDeleteDataset;

    @FXML
    private BorderPane uiPointListContainer;

    @FXML
    private Button uiAddPoint;

    @FXML
    private Button uiDeletePoints;

    @FXML
    private BorderPane uiPointEditorContainer;

    @FXML
    private BorderPane uiValidationContainer;

    @FXML
    private Button uiExportDataset;

    @FXML
    private Button uiProceed;

    protected final ResourceBundle bundle;

    /**
     * Kept as one instance so itemsPropertyChanged can remove the same object it added; a fresh
     * method reference on each call would be a different listener and could not be removed.
     */
    private final ListChangeListener<Statement> itemListener = this::itemsChanged;
    /**
     * The editor list that itemListener is currently attached to, or null before the first items
     * are set.
     */
    private ObservableList<Statement> dataList;

    /**
     * Used to remember if the current data has changed since last initialization.
     */
    private final AtomicBoolean changeDetected = new AtomicBoolean(false);

    public FXDatasetPane() {
        bundle = ResourceBundle.getBundle(FXDatasetPane.class.getCanonicalName());
        // Loading FXML here fills the @FXML fields, which init needs when it runs after injection.
        Rhomeo.loadFXML(this, FXDatasetPane.class);
    }

    @PostConstruct
    private void init() {
        // Fails fast with a named message, because everything below dereferences the session, its
        // data context, protocol and dataset.
        ArgumentChecks.ensureNonNull("Session containing data", session);
        ArgumentChecks.ensureNonNull("Data context", session.getDataContext());
        ArgumentChecks.ensureNonNull("Target protocol", session.getDataContext().getProtocol());
        ArgumentChecks.ensureNonNull("Target dataset", session.getDataset());

        // Protocols are compared by identity, and the loop breaks on the first match.
        for (FilterTableSpi spi : pointTableSpis) {
            if (spi.getProtocol() == session.getDataContext().getProtocol()) {
                uiGroupTable = (FilterTable) spi.createEmptyTable();
                break;
            }
        }

        if (uiGroupTable == null) {
            // Fallback table used when no provider matches the protocol.
            uiGroupTable = (FilterTable) new FXTrackingPointTable(session); // default group table
        }
        uiGroupTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        uiGroupTable.setMinHeight(50.0);
        uiGroupTable.setFixedCellSize(25.0);
        // The preferred height follows the row count: with 4 groups it is 4 * 25 + 30 = 130, and
        // with none it stays at the 50 minimum.
        final IntegerBinding size = Bindings.size(uiGroupTable.getItems());
        uiGroupTable.prefHeightProperty().bind(Bindings.createDoubleBinding(() -> {
            if (size.get() < 1) {
                return 50.0;
            } else {
                return size.get() * uiGroupTable.getFixedCellSize() + 30.0;
            }
        }, size, uiGroupTable.fixedCellSizeProperty()));

        // Without an editor, the add button is hidden and also removed from layout, so no
        // statements can be created from this pane.
        Optional<StatementEditor> optEditor = session.findEditor(session.getDataContext().getProtocol().getDataType());
        if (optEditor.isPresent()) {
            uiStatementEditor = optEditor.get();
            if (uiStatementEditor instanceof Region) {
                ((Region) uiStatementEditor).setMinHeight(50.0);
            }
            // Registered before the initial setItems below, so that first call already attaches
            // itemListener to the editor's list.
            uiStatementEditor.itemsProperty().addListener(this::itemsPropertyChanged);

            uiGroupTable.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (obs, oldGroup, newGroup) -> {
                if (newGroup == null) {
                    uiStatementEditor.setItems(FXCollections.observableArrayList());
                } else {
                    // The editor gets a new list that copies the dataset items matching the group,
                    // so its edits reach the dataset only through itemsChanged.
                    uiStatementEditor.setItems(FXCollections.observableArrayList(session.getDataset().getItems().filtered((Predicate<Statement>) newGroup)));
                }
            });
            // Empty start list; setting it fires itemsPropertyChanged, which wires the mirroring
            // listener.
            uiStatementEditor.setItems(FXCollections.observableArrayList());
            uiPointEditorContainer.setCenter((Node) uiStatementEditor);
        } else {
            uiAddPoint.setVisible(false);
            uiAddPoint.setManaged(false);
        }
        uiPointListContainer.setCenter(uiGroupTable);
        // Hiding the editor container also frees its space in the layout.
        uiPointEditorContainer.managedProperty().bind(uiPointEditorContainer.visibleProperty());
        uiValidationContainer.setCenter(uiValidator);

        // Warning and error lists allow a single selection, and any new selection routes to
        // selectedErrorChanged.
        uiValidator.getWarningList().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        uiValidator.getWarningList().getSelectionModel().selectedItemProperty().addListener((ChangeListener) (obs, oldValue, newValue) -> {
            selectedErrorChanged(obs, (ConstraintViolation) oldValue, (ConstraintViolation) newValue);
        });

        uiValidator.getErrorList().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        uiValidator.getErrorList().getSelectionModel().selectedItemProperty().addListener((ChangeListener) (obs, oldValue, newValue) -> {
            selectedErrorChanged(obs, (ConstraintViolation) oldValue, (ConstraintViolation) newValue);
        });

        // Re-applies the current selection on mouse release, so clicking an already selected
        // violation focuses it again even though the selection listener does not fire.
        EventHandler<MouseEvent> handler = (MouseEvent evt) -> {
            ConstraintViolation violation;
            if (evt.getSource() == uiValidator.getWarningList()) {
                violation = uiValidator.getWarningList().getSelectionModel().getSelectedItem();
            } else if (evt.getSource() == uiValidator.getErrorList()) {
                violation = uiValidator.getErrorList().getSelectionModel().getSelectedItem();
            } else {
                violation = null;
            }
            if (violation != null) {
                selectedErrorChanged(null, null, violation);
            }
        };

        uiValidator.getErrorList().addEventHandler(MouseEvent.MOUSE_RELEASED, handler);
        uiValidator.getWarningList().addEventHandler(MouseEvent.MOUSE_RELEASED, handler);

        // Delete, export and proceed stay disabled while the dataset has no items.
        final BooleanBinding emptyDataset = Bindings.isEmpty(session.getDataset().getItems());
        uiDeleteDataset.disableProperty().bind(emptyDataset);
        uiExportDataset.disableProperty().bind(emptyDataset);
        uiProceed.disableProperty().bind(emptyDataset);

        // Group deletion needs at least one selected group.
        uiDeletePoints.disableProperty().bind(uiGroupTable.getSelectionModel().selectedItemProperty().isNull());

        uiDeleteDataset.setGraphic(new ImageView(ICON_TRASH_BLUE));
        uiDeletePoints.setGraphic(new ImageView(ICON_TRASH_BLUE));
        uiDisplayDocumentation.setGraphic(new ImageView(ICON_FILE_TEXT));

        // Every dataset change recomputes the change flag.
        session.getDataset().getItems().addListener(this::changeDetected);
    }

    @FXML
    void addPoint(ActionEvent event) {
        // Clearing the selection empties the editor through the selection listener; the extra
        // empty list gives the user a blank list whose new statements are appended to the dataset
        // by itemsChanged.
        uiGroupTable.getSelectionModel().clearSelection();
        uiStatementEditor.setItems(FXCollections.observableArrayList());
    }

    @FXML
    void deleteDataset(ActionEvent event) {
        Alert alert = new Alert(AlertType.CONFIRMATION, bundle.getString("dataset.delete.confirm"), new ButtonType[]{ButtonType.NO, ButtonType.YES});
        alert.setResizable(true);

        // Closing the dialog without a button counts as NO.
        if (ButtonType.YES.equals(alert.showAndWait().orElse(ButtonType.NO))) {
            // Selection is cleared first so the editor drops its filtered copy before the dataset
            // is emptied; the validator is then reset because its violations refer to removed
            // data.
            uiGroupTable.getSelectionModel().clearSelection();
            session.getDataset().getItems().clear();
            if (uiStatementEditor != null) {
                uiStatementEditor.setItems(FXCollections.observableArrayList());
            }
            uiValidator.reset();
        }
    }

    @FXML
    void deletePoints(ActionEvent event) {
        Alert alert = new Alert(AlertType.CONFIRMATION, bundle.getString("point.delete.confirm"), new ButtonType[]{ButtonType.NO, ButtonType.YES});
        alert.setResizable(true);

        if (ButtonType.YES.equals(alert.showAndWait().orElse(ButtonType.NO))) {
            // Copied before clearSelection, because clearing also empties the live selected-items
            // list.
            ArrayList<Predicate> selected = new ArrayList<>(uiGroupTable.getSelectionModel().getSelectedItems());
            uiGroupTable.getSelectionModel().clearSelection();
            if (!selected.isEmpty()) {
                // Predicates are combined with or, so groups A, B and C give A.or(B).or(C) and a
                // statement is removed if it matches any of them.
                Predicate filter = selected.get(0);
                for (int i = 1; i < selected.size(); i++) {
                    filter = filter.or(selected.get(i));
                }
                session.getDataset().getItems().removeIf(filter);
            }
        }
    }

    @FXML
    void displayDocumentation(ActionEvent event) {
        Protocol protocol = session.getDataContext().getProtocol();
        Rhomeo.generateModelZip(protocol, uiDisplayDocumentation);
    }

    /**
     * Returns the submitted export task, or null when the file chooser is dismissed; importDataset
     * and checkSaveChange treat null as an aborted save.
     */
    @FXML
    Task<Boolean> exportDataset(ActionEvent event) {
        File chosen = chooseCSV(uiExportDataset.getText(), true);
        if (chosen != null) {
            final TaskManager.MockTask export = new TaskManager.MockTask(bundle.getString("dataset.export.task"), () -> {
                // Only the last character of the separator preference is used: "," gives ',', and
                // a missing or empty preference gives ';'.
                final String separator = csvPrefs.getPreference(CSVPreferences.SEPARATOR_KEY);
                final char sep;
                if (separator == null || separator.isEmpty()) {
                    sep = ';';
                } else {
                    sep = separator.charAt(separator.length() - 1);
                }
                Class dataType = session.getDataContext().getProtocol().getDataType();
                Iterator toEncode = session.getDataset().getItems().iterator();

                // When the session has a wrapper for the data type, each statement is converted
                // lazily while encoding, and the columns follow the wrapper's output type.
                final Optional<ObjectWrapper> opt = session.getWrapper(dataType);
                if (opt.isPresent()) {
                    dataType = opt.get().getOutputType();
                    toEncode = new Transformer(opt.get(), toEncode);
                }
                final CSVEncoder encoder = new CSVEncoder(
                        chosen.toPath(), dataType, sep,
                        Charset.forName(csvPrefs.getPreference(CSVPreferences.CHARSET_KEY)),
                        null);
                encoder.encode(toEncode, true);
                return true;
            });
            // A successful export clears the flag, so no save prompt appears until the dataset
            // changes again.
            export.setOnSucceeded(evt -> changeDetected.set(false));
            // The exception dialog is opened on the FX thread.
            export.setOnFailed(evt -> Platform.runLater(() -> GeotkFX.newExceptionDialog(bundle.getString("dataset.export.error"), export.getException()).show()));
            // The whole pane is disabled while the export runs.
            export.runningProperty().addListener((obs, oldValue, newValue) -> {
                setDisable(newValue);
            });
            return TaskManager.INSTANCE.submit(export);
        }
        return null;
    }

    @FXML
    void importDataset(ActionEvent event) {

        Task previousTask = null;

        // first activate save export if data detected
        if (!session.getDataset().getItems().isEmpty()) {

            final String contentText = bundle.getString("save.before.import");
            final Alert saveCurrent = new Alert(AlertType.WARNING, contentText, ButtonType.CANCEL, ButtonType.NO, ButtonType.YES);
            saveCurrent.setResizable(true);
            ButtonType choice = saveCurrent.showAndWait().orElse(ButtonType.CANCEL);
            if (ButtonType.CANCEL.equals(choice)) {
                return;
            } else if (ButtonType.YES.equals(choice)) {
                previousTask = exportDataset(event);
                if (previousTask == null) {
                    return;
                }
            }
        }

        final File input = chooseCSV(bundle.getString("dataset.import.choice"), false);

        if (input == null) {
            return;
        }

        // Captured before the import, because adding the imported items sets the flag through the
        // dataset listener; the success handler restores this value.
        final boolean previousStatus = changeDetected.get();
        final TaskManager.MockTask<String> importTask = new TaskManager.MockTask<>(bundle.getString("dataset.import.task"), () -> {
            // Column names handed to the decoder as ignorable.
            final HashSet<String> ignorable = new HashSet<>(2);
            ignorable.add("trackingPoint");
            ignorable.add("remarks");

            final String separator = csvPrefs.getPreference(CSVPreferences.SEPARATOR_KEY);
            final char sep;
            if (separator == null || separator.isEmpty()) {
                sep = ';';
            } else {
                sep = separator.charAt(separator.length() - 1);
            }
            final CSVDecoder decoder = new CSVDecoder(input.toPath(), session.getDataContext().getProtocol().getDataType(),
                    sep, Charset.forName(csvPrefs.getPreference(CSVPreferences.CHARSET_KEY)), ignorable);

            int integrated = 0;
            int doublons = 0;
            ObservableList dataset = session.getDataset().getItems();
            // Seeded with the current items, so read items equal to existing ones or to earlier
            // rows count as duplicates: with dataset {a} and file rows a, b, b, integrated is 1
            // and doublons is 2.
            HashSet doublonDetector = new HashSet(dataset);
            try (CloseableIterator it = decoder.decodeLazy()) {
                while (it.hasNext()) {
                    Object read = it.next();
                    if (doublonDetector.add(read)) {
                        integrated++;
                    } else {
                        doublons++;
                    }
                }
            }
            // Leaves only the items that are new to the dataset.
            doublonDetector.removeAll(dataset);
            // The dataset is added to on the FX thread, and get waits for that step so the result
            // message is produced only after the insertion.
            final TaskManager.MockTask t = new TaskManager.MockTask(() -> {
                dataset.addAll(doublonDetector);
            });
            Platform.runLater(t);
            t.get();
            // The message leaves out the duplicate count when there are no duplicates.
            if (doublons <= 0) {
                return String.format(bundle.getString("dataset.import.result.no-doublon"), integrated);
            } else {
                return String.format(bundle.getString("dataset.import.result"), integrated, doublons);
            }

        });

        importTask.setOnFailed(evt -> Platform.runLater(() -> {
            GeotkFX.newExceptionDialog(bundle.getString("dataset.import.error"), importTask.getException()).show();
        }));
        importTask.setOnSucceeded(evt -> Platform.runLater(() -> {
            changeDetected.set(previousStatus);
            Rhomeo.showAlert(AlertType.INFORMATION, importTask.getValue());
        }));

        if (previousTask != null) {
            // The task's own state property holds the listener that passes its state on, so this
            // property lives as long as the task (a binding would hold it only weakly).
            final SimpleObjectProperty<State> previousState = new SimpleObjectProperty();
            // The import is submitted only when the export reaches SUCCEEDED; a failed or
            // cancelled export means the import never starts.
            previousState.addListener((ChangeListener) (obs, oldState, newState) -> {
                if (State.SUCCEEDED.equals(newState)) {
                    TaskManager.INSTANCE.submit(importTask);
                }
            });
            previousTask.stateProperty().addListener((ChangeListener<State>) (obs, oldState, newState) -> previousState.set(newState));
            // Sends the current state at once, so an export that already succeeded before the
            // listener was added still starts the import.
            previousState.set(previousTask.getState());
        } else {
            TaskManager.INSTANCE.submit(importTask);
        }
    }

    @FXML
    void nextStep(ActionEvent event) {
        // A task means a save was asked for; without one, the step is requested at once.
        final Task<Boolean> previousTask = checkSaveChange().orElse(null);

        final Runnable proceed = () -> {
            // Builds or reuses the process context before asking the session for the PROCESS step.
            setProcessContext(session);
            if (!session.requestWorkflowStep(WorkflowStep.PROCESS)) {
                // Lets specify the reason if it is about the reference.
                if (session.getDataContext().getReferences().size() < session.getDataContext().getProtocol().getReferenceTypes().size()) {
                    // TODO i18n
                    Rhomeo.showAlert(AlertType.WARNING, "Les versions des référentiels associés au protocole ne sont pas définies !");
                } else {
                    // TODO i18n
                    Rhomeo.showAlert(AlertType.WARNING, "Impossible de passer à l'étape suivante. Veuillez vérifier votre lot de données.");
                }
            }
        };
        if (previousTask != null) {
            previousTask.setOnSucceeded(evt -> {
                // Proceeds only when the task's value is TRUE, on the FX thread.
                if (Boolean.TRUE.equals(evt.getSource().getValue())) {
                    Platform.runLater(proceed);
                }
            });
        } else {
            proceed.run();
        }
    }

    /**
     * Compare previous saved data to current state.
     *
     * @return the task whose result tells if the next step can be reached, or
     * empty if no save is needed
     */
    public Optional<Task<Boolean>> checkSaveChange() {
        // Returns empty when nothing changed or the user answers NO, and the export task on YES;
        // CANCEL, a closed dialog, or YES with no file chosen all lead to the task at the end.
        Task exportTask;
        // no change return directly.
        if (!changeDetected.get()) {
            return Optional.empty();
        }

        final String contentText = bundle.getString("save.before.next");
        final Alert saveCurrent = new Alert(AlertType.CONFIRMATION, contentText, ButtonType.CANCEL, ButtonType.NO, ButtonType.YES);
        saveCurrent.setResizable(true);
        ButtonType choice = saveCurrent.showAndWait().orElse(ButtonType.CANCEL);
        if (ButtonType.YES.equals(choice)) {
            exportTask = exportDataset(null);
            if (exportTask != null) {
                return Optional.of(exportTask);
            }
        } else if (ButtonType.NO.equals(choice)) {

            return Optional.empty();
        }
        // Run at once, so its value is false and callers reading it do not proceed.
        final TaskManager.MockTask t = new TaskManager.MockTask(() -> false);
        t.run();
        return Optional.of(t);
    }

    /**
     * An empty dataset counts as unchanged, so clearing everything does not trigger a save prompt.
     */
    private void changeDetected(Observable obs) {
        if (session.getDataset().getItems().isEmpty()) {
            changeDetected.set(false);
        } else {
            changeDetected.set(true);
        }

    }

    /**
     * Moves the mirroring listener from the previous editor list to the new one, so only the list
     * currently shown updates the dataset.
     */
    private void itemsPropertyChanged(Observable obs) {
        if (dataList != null) {
            dataList.removeListener(itemListener);
        }
        dataList = uiStatementEditor.getItems();
        if (dataList != null) {
            dataList.addListener(itemListener);
        }
    }

    /**
     * Copies editor list changes into the dataset; removals match items by identity rather than
     * equals, so only the exact removed objects go, and additions are appended.
     */
    private void itemsChanged(ListChangeListener.Change<? extends Statement> c) {
        final ObservableList dataset = session.getDataset().getItems();
        while (c.next()) {
            if (c.wasRemoved()) {
                final ArrayList removedCopy = new ArrayList(c.getRemoved());
                // Each removed instance is consumed from the copy once matched, so one removed
                // entry deletes at most one dataset item.
                dataset.removeIf((Object item) -> {
                    final Iterator it = removedCopy.iterator();
                    while (it.hasNext()) {
                        if (item == it.next()) {
                            // it is important to remove items as some equals methods overrides
                            // could turn it and provide false positives.
                            it.remove();
                            return true;
                        }
                    }
                    return false;
                });
            }
            if (c.wasAdded()) {
                dataset.addAll(c.getAddedSubList());
            }
        }
    }

    /**
     * Create default process context needed before entering process pane.
     */
    public static void setProcessContext(final Session session) {
        ProcessContext processContext;
        if (session.getProcessContext() != null) {
            processContext = session.getProcessContext();
        } else {
            processContext = new ProcessContext(session.getDataset(), session.getDataContext());
            session.getIndicators().stream()
                    .filter((Indicator i) -> i.getProtocol() == session.getDataContext().getProtocol())
                    .forEach((Indicator i) -> processContext.getIndicators().add(i));
        }
        session.setProcessContext(processContext);
    }

    /**
     * Handles only violations whose leaf bean is a Statement; other violations are ignored.
     */
    private void selectedErrorChanged(final ObservableValue<? extends ConstraintViolation> obs, final ConstraintViolation oldValue, final ConstraintViolation newValue) {
        if (newValue != null) {
            if (newValue.getLeafBean() instanceof Statement) {
                final Statement st = (Statement) newValue.getLeafBean();
                // Selecting the first group that accepts the statement reloads the editor through
                // the selection listener, so the statement is shown before focusOn runs.
                for (Predicate p : uiGroupTable.getItems()) {
                    if (p.test(st)) {
                        uiGroupTable.getSelectionModel().select(p);
                        break;
                    }
                }
                // Keeps the last node name of the property path, e.g. "a.b.c" gives "c"; it stays
                // null for an empty path.
                Iterator<Path.Node> it = newValue.getPropertyPath().iterator();
                String pName = null;
                while (it.hasNext()) {
                    pName = it.next().getName();
                }
                if (uiStatementEditor != null) {
                    uiStatementEditor.focusOn(st, pName);
                }
            }
        }
    }

    /**
     * Ask the user to select a CSV file, using previous chosen directory
     *
     * @param title title of the file chooser popup (may be the action name)
     * @param saveMode true if we want to export the CSV, false if we want to
     * import it
     * @return the chosen CSV file
     */
    private File chooseCSV(final String title, final boolean saveMode) {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(title); // TODO i18n
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Fichier CSV", "*.csv")); // TODO i18n
        File previousPath = getPreviousPath(FXDatasetPane.class);
        if (previousPath != null) {
            chooser.setInitialDirectory(previousPath);
        }
        File result = (saveMode) ? chooser.showSaveDialog(getScene().getWindow()) : chooser.showOpenDialog(getScene().getWindow());
        if (result != null) {
            setPreviousPath(FXDatasetPane.class, result.getParentFile());
            if (!CSV_SUFFIX.matcher(result.getName()).find()) {
                result = new File(result.getParentFile(), result.getName().concat(".csv"));
            }
        }
        return result;
    }

    /**
     * Lazy adapter that applies the wrapper to each source element only when next is called;
     * hasNext just asks the source.
     */
    private static class Transformer<I, O> implements Iterator<O> {

        final ObjectWrapper<I, O> wrapper;
        final Iterator<I> source;

        public Transformer(ObjectWrapper<I, O> wrapper, Iterator<I> source) {
            this.wrapper = wrapper;
            this.source = source;
        }

        @Override
        public boolean hasNext() {
            return source.hasNext();
        }

        @Override
        public O next() {
            return wrapper.apply(source.next());
        }
    }
}
