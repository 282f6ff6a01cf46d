/*
 * Builds the workflow step where the user picks indicators, years and tracking-point filters, then
 * runs the computation. The constructor loads the FXML and ties the progress widgets to whichever
 * task is held in globalTask. postConstruct runs after injection: it reads the session's dataset,
 * protocol, site and process context, builds the checkboxes and the filter table, and restores
 * earlier choices. Every selection property shares one listener, selectionChanged, which tells
 * years, indicators and table predicates apart by the property's bean and writes the choice into
 * the session's process context. nextStep runs a Computer task that builds and runs the processes
 * of the selected indicators, merges their progress and hands the resulting indices to the session
 * before moving to the result step.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.ui.FilterTable;
import fr.valdetia.rhomeo.api.ui.FilterTableSpi;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.util.SimplePredicateChain;
import fr.valdetia.rhomeo.fx.edition.FXTrackingPointTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;

import org.apache.sis.util.ArgumentChecks;
import org.geotoolkit.gui.javafx.util.TaskManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Pane for selecting indicators.
 * 
 * @param <T> the {@link Statement} type, according to protocol.
 * 
 */
@Component("fr.valdetia.rhomeo.fx.FXDefaultProcessingPane")
@Scope("prototype")
public class FXDefaultProcessingPane<T extends Statement> extends VBox implements InternationalResource {

    /* Indicators */
    @FXML
    private GridPane uiIndicatorPane;
    /**
     * One entry per indicator of the current protocol, in sorted order; the grid row of each entry
     * matches its position here.
     */
    private final Collection<IndicatorSelection> indicatorSelections = new ArrayList<>();

    /* Years */
    @FXML
    private FlowPane uiYearPane;
    /**
     * One entry per distinct tracking point year in the dataset, in ascending order;
     * resetSelection compares its size with the number of ticked years.
     */
    private final Collection<YearSelection> yearSelections = new ArrayList<>();

    /* Tracking Points */
    @FXML
    private BorderPane uiTrackingPointPane;
    /**
     * Taken from the first FilterTableSpi for the current protocol, or an FXTrackingPointTable if
     * none matches; its items are the predicates the user can tick.
     */
    private FilterTable<? extends Predicate> uiSelectionTable;
    /**
     * Checkbox column inserted first in the table; its values come from filterSelection, not from
     * the row objects.
     */
    private final TableColumn<Predicate, Boolean> uiSelectionColumn;
    /**
     * Lazily filled map from a table predicate to its ticked state; entries are never removed, so
     * a predicate that leaves the table and comes back reuses its property.
     */
    private final Map<Predicate, BooleanProperty> filterSelection = new HashMap<>();
    /**
     * Mapping function for filterSelection.computeIfAbsent; it builds a predicate's selection
     * property whose bean is the predicate itself.
     */
    private final Function<Predicate, BooleanProperty> selectionComputer;

    /* Progress */
    @FXML
    private VBox uiProgressBox;
    @FXML
    private Label uiProgressTitle;
    @FXML
    private ProgressBar uiProgress;
    @FXML
    private Label uiProgressMessage;

    /* Buttons */
    @FXML
    private HBox uiBtnBox;

    /**
     * Data source.
     */
    private Dataset<T> dataset;

    /**
     * Protocol of the session's data context; only indicators of this protocol are shown.
     */
    private Protocol protocol;

    /**
     * Persistent application processing context.
     */
    private ProcessContext processContext;

    /**
     * Site of the current data context.
     */
    private Site site;

    /**
     * Selection listener for all the process axes.
     */
    private final ChangeListener<Boolean> selectionListener = (obs, oldSel, newSel) -> selectionChanged(obs, oldSel, newSel);

    /**
     * The currently active global task.
     */
    private final SimpleObjectProperty<Task<Set<Index>>> globalTask = new SimpleObjectProperty<>();

    /**
     * Filter chain holding the selected tracking point filters.
     */
    private SimplePredicateChain processFilter;

    /**
     * Injected after construction, so it is usable only from postConstruct onward.
     */
    @Autowired
    private Session session;

    /**
     * Every registered FilterTableSpi; initTrackingPointPane picks the one for the current
     * protocol.
     */
    @Autowired
    private List<FilterTableSpi> pointTableSpis;

    public FXDefaultProcessingPane() {
        // Fills the @FXML fields; everything below relies on them being set.
        Rhomeo.loadFXML(this, FXDefaultProcessingPane.class);

        uiProgressBox.setVisible(false);

        // While the current task runs, the progress box is visible and the indicator, tracking
        // point and button areas are disabled. On a task switch the old bindings are removed and
        // the box is hidden first, so a finished task no longer drives the UI.
        globalTask.addListener((obs, oldTask, newTask) -> {
            if (oldTask != null) {
                uiProgressBox.visibleProperty().unbind();
                uiProgressBox.setVisible(false);
                uiProgressTitle.textProperty().unbind();
                uiProgressMessage.textProperty().unbind();
                uiProgress.progressProperty().unbind();

                uiIndicatorPane.disableProperty().unbind();
                uiTrackingPointPane.disableProperty().unbind();
                uiBtnBox.disableProperty().unbind();
            }
            if (newTask != null) {
                uiProgressBox.visibleProperty().bind(newTask.runningProperty());
                uiProgressTitle.textProperty().bind(newTask.titleProperty());
                uiProgressMessage.textProperty().bind(newTask.messageProperty());
                uiProgress.progressProperty().bind(newTask.progressProperty());

                uiIndicatorPane.disableProperty().bind(newTask.runningProperty());
                uiTrackingPointPane.disableProperty().bind(newTask.runningProperty());
                uiBtnBox.disableProperty().bind(newTask.runningProperty());
            }
        });

        // The header text comes from a resource bundle named after this class's canonical name; a
        // missing key throws MissingResourceException.
        uiSelectionColumn = new TableColumn<>(ResourceBundle.getBundle(FXDefaultProcessingPane.class.getCanonicalName()).getString("selectionColumn"));

        selectionComputer = input -> {
            final BooleanProperty bp = new SimpleBooleanProperty(input, "selection", false);
            bp.addListener(selectionListener);
            // The listener is attached before this set, so it sees false to true: the new row
            // starts ticked, and selectionChanged adds it to processFilter.
            bp.set(true);
            return bp;
        };
    }

    /**
     * Runs once Spring has injected session and pointTableSpis; it throws if the session has no
     * dataset, protocol or site.
     */
    @PostConstruct
    public void postConstruct() {
        // Unchecked cast: the dataset's statement type is assumed to be T.
        dataset = (Dataset<T>) session.getDataset();
        ArgumentChecks.ensureNonNull("dataset", dataset);

        final DataContext context = session.getDataContext();
        protocol = context.getProtocol();
        ArgumentChecks.ensureNonNull("protocol", protocol);

        site = context.getSite();
        ArgumentChecks.ensureNonNull("site", site);

        // Copies the session's indicators, keeps those whose protocol equals the current one and
        // sorts them by their natural order.
        final List<Indicator> sortedIndicators = new ArrayList<>(session.getIndicators());
        sortedIndicators.removeIf(i -> !protocol.equals(i.getProtocol()));
        Collections.sort(sortedIndicators);
        initIndicatorPane(sortedIndicators);

        // Collects the distinct years of the dataset's tracking points in ascending order; three
        // points spread over two years give two year checkboxes.
        final List<Integer> years = new ArrayList<>();
        for (TrackingPoint trackingPoint : dataset.getTrackingPoints()) {
            final int year = trackingPoint.getYear();
            if (!years.contains(year)) {
                years.add(year);
            }
        }
        Collections.sort(years);
        initYearPane(years);

        // Must come before the item listener and the filter restore below, since both use
        // uiSelectionTable.
        initTrackingPointPane();
        // Keeps filterSelection in line with the table's content: removed rows are unticked and
        // added rows are ticked.
        uiSelectionTable.getItems().addListener((ListChangeListener<Predicate>) this::tableContentChanged);

        // Listeners are attached only after the panes are built, so building the checkboxes writes
        // nothing to the process context.
        for (IndicatorSelection is : indicatorSelections) {
            is.selectedProperty.addListener(selectionListener);
        }
        yearSelections.forEach(yearSelection -> yearSelection.selectedProperty().addListener(selectionListener));

        /* Process Context Initialization */
        processContext = session.getProcessContext();
        // Takes a snapshot of the previous indicators and of the years of the previous tracking
        // points before the restore below changes processContext.
        final Set<Indicator> previousIndics = new HashSet<>(processContext.getIndicators());
        final HashSet<Integer> previousYears = new HashSet<>();
        processContext.getTrackingPoints().forEach(tp -> previousYears.add(tp.getYear()));

        // Create/Get the prototype filter
        if (processContext.getFilter() instanceof SimplePredicateChain) {
            // Reuses an existing chain, so predicates chosen earlier in the session are kept.
            processFilter = (SimplePredicateChain) processContext.getFilter();
        } else {
            // Any other filter becomes the first predicate of a new chain, and that chain replaces
            // it in processContext.
            processFilter = new SimplePredicateChain();
            if (processContext.getFilter() != null) {
                processFilter.predicates.add(processContext.getFilter());
            }
            processContext.setFilter(processFilter);
        }

        // Copied because the restore below adds to and removes from processFilter.predicates while
        // it runs.
        final Set<Predicate> previousFilters = new HashSet<>(processFilter.predicates);

        // The listeners are already attached, so restoring these values also writes to
        // processContext and reruns resetSelection. Years are restored before filters so the table
        // items already match the chosen years.
        // An indicator that does not fit the site's zone type stays unselected.
        for (IndicatorSelection is : indicatorSelections) {
            // Through selectionChanged this also updates processContext.getIndicators(), so an
            // indicator that does not fit the site is removed from it.
            is.selectedProperty.set(previousIndics.contains(is.indicator) && is.indicator.getZoneTypeCodes().contains(site.getZoneType()));
        }
        for (YearSelection ys : yearSelections) {
            // Each change triggers resetSelection, which rebuilds the table's pre-filter and so
            // may change its items.
            ys.selectedProperty.set(previousYears.contains(ys.year));
        }
        // With no previous filters, rows keep the true value they got when their properties were
        // created, so every visible point stays selected.
        if (!previousFilters.isEmpty()) {
            for (Predicate p : uiSelectionTable.getItems()) {
                // A row seen for the first time is created ticked and then set to whether it was
                // in previousFilters. For a row not in that set, this adds it to processFilter and
                // then removes it again.
                filterSelection.computeIfAbsent(p, selectionComputer).set(previousFilters.contains(p));
            }
        }
    }

    /**
     * Get the list of indicators selected by the user.
     */
    public Collection<Indicator> getIndicators() {
        // Reads the checkbox states at call time, in sorted indicator order; Computer calls it
        // from its background thread.
        return indicatorSelections.stream().filter(is -> is.selectedProperty().get()).map(IndicatorSelection::getIndicator).collect(Collectors.toList());
    }

    private void initIndicatorPane(final List<Indicator> indicators) {
        // The loop index is the grid row, so row i shows indicator i.
        for (int i = 0; i < indicators.size(); i++) {
            final Indicator indicator = indicators.get(i);
            final IndicatorSelection indicatorSelection = new IndicatorSelection(indicator);
            indicatorSelections.add(indicatorSelection);
            final CheckBox checkBox = new CheckBox();
            checkBox.setAllowIndeterminate(false);
            final Label label = new Label();
            label.setText(indicator.getRemarks() + " - " + indicator.getProtocol().getRemarks());
            // With the bidirectional binding, ticking the box updates the selection, and restoring
            // a selection ticks the box.
            indicatorSelection.selectedProperty.bindBidirectional(checkBox.selectedProperty());
            final Label labelButton = new Label(indicator.getName());
            labelButton.getStyleClass().add("indicator-label");

            // An indicator whose zone type codes lack the site's zone type gets an unticked,
            // disabled checkbox and a warning icon with a tooltip; postConstruct also keeps it
            // unselected.
            if (indicator.getZoneTypeCodes().contains(site.getZoneType())) {
                uiIndicatorPane.addRow(i, checkBox, labelButton, label);
            } else {
                checkBox.setSelected(false);
                checkBox.setDisable(true);
                labelButton.setDisable(true);

                final Label alert = new Label(null, new ImageView(Rhomeo.ICON_WARNING_ORANGE));
                alert.setTooltip(new Tooltip("Cet indicateur n'est pas compatible avec le type de zone humide du site."));

                uiIndicatorPane.addRow(i, checkBox, labelButton, label, alert);
            }
        }
    }

    /**
     * One checkbox per year, in the given order, labelled with the year's decimal text.
     */
    private void initYearPane(List<Integer> years) {
        for (Integer year : years) {
            YearSelection yearSelection = new YearSelection(year);
            yearSelections.add(yearSelection);
            CheckBox checkBox = new CheckBox();
            checkBox.setAllowIndeterminate(false);
            Label label = new Label();
            label.setText(year.toString());
            yearSelection.selectedProperty.bindBidirectional(checkBox.selectedProperty());
            uiYearPane.getChildren().add(new HBox(checkBox, label));
        }
    }

    private void initTrackingPointPane() {

        // Uses the first provider whose protocol is the very same object as the session's current
        // protocol.
        for (FilterTableSpi spi : pointTableSpis) {
            if (spi.getProtocol() == session.getDataContext().getProtocol()) {
                uiSelectionTable = spi.createEmptyTable();
                break;
            }
        }
        // Fallback when no provider matches.
        if (uiSelectionTable == null) {
            uiSelectionTable = new FXTrackingPointTable(session);
        }
        // The raw cast on the next line lets the Predicate-typed column be inserted at index 0 of
        // a table whose row type is a wildcard.
        uiSelectionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        ((FilterTable) uiSelectionTable).getColumns().add(0, uiSelectionColumn);
        // -1 is Region.USE_COMPUTED_SIZE, so the table takes its computed size inside the border
        // pane.
        uiSelectionTable.setPrefSize(-1, -1);

        // Looking up the value creates the row's property the first time the row is shown, which
        // ticks it and adds it to processFilter.
        uiSelectionColumn.setCellValueFactory(cellData -> filterSelection.computeIfAbsent(cellData.getValue(), selectionComputer));
        // CheckBoxTableCell writes clicks back to the property from the value factory, so ticking
        // a cell goes through selectionListener.
        uiSelectionColumn.setCellFactory(column -> {
            TableCell<Predicate, Boolean> cell = new CheckBoxTableCell<>();
            cell.setEditable(true);
            return cell;
        });
        // Both the column and the table must be editable for the checkboxes to accept clicks.
        uiSelectionColumn.setEditable(true);
        uiSelectionTable.setEditable(true);
        uiSelectionTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        uiTrackingPointPane.setCenter(uiSelectionTable);
    }

    /**
     * Rebuilds the table's pre-filter from the ticked years. With none ticked, every statement is
     * rejected; with all ticked, the pre-filter is cleared. Otherwise a statement passes only if
     * dataset.findPoint finds its tracking point and that point's year is ticked: with three years
     * and one ticked, only statements of points from that year remain.
     */
    private void resetSelection() {
        // Clears the row highlight before the items may change.
        uiSelectionTable.getSelectionModel().clearSelection();

        final Set<Integer> selectedYears = yearSelections.stream().filter((ys) -> ys.selectedProperty.get()).map((ys) -> ys.year).collect(Collectors.toSet());

        if (selectedYears.isEmpty()) {
            uiSelectionTable.setPreFilter(input -> false);

        } else if (selectedYears.size() == yearSelections.size()) {
            uiSelectionTable.setPreFilter(null);

        } else {
            final Function<TrackingPoint, Boolean> yearChecker = tp -> selectedYears.contains(tp.getYear());
            final Predicate<Statement> preFilter = st -> dataset.findPoint(st).map(yearChecker).orElse(false);
            uiSelectionTable.setPreFilter(preFilter);
        }
    }

    /**
     * Walks each change step. A removed predicate is unticked and leaves processFilter; an added
     * one is ticked and joins it, getting a new property if needed. Removals are handled before
     * additions, so a row removed and re-added in one step ends ticked.
     */
    private void tableContentChanged(final ListChangeListener.Change<? extends Predicate> c) {
        while (c.next()) {
            if (c.wasRemoved()) {
                for (Predicate p : c.getRemoved()) {
                    filterSelection.computeIfAbsent(p, selectionComputer).set(false);
                }
            }
            if (c.wasAdded()) {
                for (Predicate p : c.getAddedSubList()) {
                    filterSelection.computeIfAbsent(p, selectionComputer).set(true);
                }
            }
        }
    }

    /**
     * When changed, update current process parameters.
     */
    private void selectionChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        // The bean tells which axis fired: Selection properties carry their YearSelection or
        // IndicatorSelection, and properties from selectionComputer carry the predicate itself.
        final Object bean;
        if (obs instanceof ReadOnlyProperty) {
            bean = ((ReadOnlyProperty) obs).getBean();
        } else {
            bean = null;
        }
        if (bean instanceof YearSelection) {
            // A year change alters only the table's pre-filter; the filter chain follows through
            // tableContentChanged.
            resetSelection();
        } else if (bean instanceof IndicatorSelection) {
            final Indicator i = ((IndicatorSelection) bean).getIndicator();
            // Boolean.TRUE.equals treats a null value as unticked.
            if (Boolean.TRUE.equals(newValue)) {
                processContext.getIndicators().add(i);
            } else {
                processContext.getIndicators().remove(i);
            }
        } else if (bean instanceof Predicate) {
            if (Boolean.TRUE.equals(newValue)) {
                processFilter.predicates.add((Predicate) bean);
            } else {
                processFilter.predicates.remove((Predicate) bean);
            }
            // Tell the processContext its filter changed.
            processContext.setFilter(null);
            processContext.setFilter(processFilter);
        }
    }

    /**
     * The new Computer becomes globalTask, which locks the inputs and shows its progress.
     */
    @FXML
    void nextStep(ActionEvent event) {

        final Computer computer = new Computer();
        globalTask.set(computer);

        // On failure it shows an error alert and leaves the task as globalTask. On success it
        // stores the indices in the session, releases the UI bindings and moves to the result
        // step. A cancelled task matches neither case, so nothing happens. The listener is added
        // before submit, so the final state change cannot be missed.
        computer.stateProperty().addListener((InvalidationListener) obs -> {
            if (computer.isDone()) {
                switch (computer.getState()) {
                    case FAILED:
                        Rhomeo.showAlert(Alert.AlertType.ERROR, getFormatedResourceString("process-failed"));
                        break;
                    case SUCCEEDED:
                        session.setResults(computer.getValue());
                        globalTask.set(null);
                        session.requestWorkflowStep(WorkflowStep.RESULT);
                        break;
                }
            }
        });

        // Runs on the TaskManager's executor, not on the FX thread.
        TaskManager.INSTANCE.submit(computer);
    }

    @FXML
    void cancelProcess(ActionEvent event) {
        // Does nothing when no task has started or the last one succeeded.
        Task<Set<Index>> task = globalTask.get();
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Background task that builds every process of the selected indicators against processContext
     * and returns the union of their indices.
     */
    private class Computer extends Task<Set<Index>> {

        /**
         * Copy-on-write, so the progress bindings on the FX thread and cancel can iterate it while
         * the task thread fills it.
         */
        private final List<fr.valdetia.rhomeo.api.process.Process> processes = new CopyOnWriteArrayList<>();

        @Override
        protected Set<Index> call() throws Exception {
            // Passing -1 makes the progress indeterminate while the processes are created.
            updateProgress(-1, -1);
            updateTitle(getResourceString("process.prepare"));

            for (Indicator indicator : getIndicators()) {
                processes.addAll(indicator.createProcesses(processContext));
            }

            // Clear previously computed additional values
            session.getAdditionalValues().clear();

            // An empty list makes the task fail, which nextStep reports with an error alert.
            if (processes.size() < 1) {
                throw new IllegalStateException("Nothing to process.");
            }

            // ONLY ONE PROCESS
            if (processes.size() == 1) {
                // A single process runs directly on this task's thread. Its title, message and
                // progress are relayed to this task by listeners added on the FX thread.
                final fr.valdetia.rhomeo.api.process.Process wrapped = processes.get(0);
                Platform.runLater(() -> {
                    wrapped.titleProperty().addListener((obs1) -> updateTitle(wrapped.getTitle()));
                    wrapped.messageProperty().addListener((obs1) -> updateMessage(wrapped.getMessage()));
                    wrapped.workDoneProperty().addListener((obs1) -> updateProgress(wrapped.getWorkDone(), wrapped.getTotalWork()));
                });
                wrapped.run();

                return wrapped.get();

            }

            // MULTIPLE PROCESSES
            Observable[] totals = new Observable[processes.size()];
            // The observables the combined bindings depend on, one per process.
            Observable[] worksDone = new Observable[processes.size()];

            for (int i = 0; i < processes.size(); i++) {
                totals[i] = processes.get(i).totalWorkProperty();
                worksDone[i] = processes.get(i).workDoneProperty();
            }

            // Total work is the sum of the processes' totals, unless any total is negative,
            // meaning unknown; then it is the process count. Totals 10 and 30 give 40; totals 10
            // and -1 give 2.
            final DoubleBinding totalBinding = Bindings.createDoubleBinding(() -> {
                double result = 0;
                for (fr.valdetia.rhomeo.api.process.Process p : processes) {
                    double processTotal = p.getTotalWork();
                    if (processTotal < 0) {
                        // Unknown total work: use the number of processes instead
                        return (double) totals.length;
                    } else {
                        result += processTotal;
                    }
                }
                return result;
            }, totals);

            // Work done uses the same rule. With any unknown total, it counts finished processes;
            // otherwise it sums the non-negative work done. Work 5 and 15 against totals 10 and 30
            // reports 20 of 40; with an unknown total and one process done, it reports 1 of 2.
            final DoubleBinding workDoneBinding = Bindings.createDoubleBinding(() -> {
                double result = 0;
                boolean doCount = processes.stream().anyMatch(p -> p.getTotalWork() < 0);
                for (fr.valdetia.rhomeo.api.process.Process p : processes) {
                    if (doCount) {
                        if (p.isDone()) {
                            result += 1;
                        }
                    } else {
                        double processWork = p.getWorkDone();
                        if (processWork >= 0) {
                            result += processWork;
                        }
                    }
                }
                return result;
            }, worksDone);

            // The listener is added on the FX thread; each change in work done pushes the combined
            // values into this task's progress.
            Platform.runLater(() -> workDoneBinding.addListener(obs -> {
                updateProgress(workDoneBinding.get(), totalBinding.get());
            }));

            final Set<Index> indices = new HashSet<>();
            updateTitle(getResourceString("process.go"));
            // Each process is submitted to TaskManager so they run concurrently; an interrupt from
            // cancel(true) stops further submissions.
            for (fr.valdetia.rhomeo.api.process.Process p : processes) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                TaskManager.INSTANCE.submit(p);
            }
            // Waits for the processes in list order and merges their indices into one set, so
            // duplicates across processes collapse; a failed process makes get() throw, and this
            // task fails.
            for (fr.valdetia.rhomeo.api.process.Process p : processes) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                indices.addAll(p.get());
            }

            return indices;
        }

        /**
         * Cancels every process created so far, then the task itself.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            for (fr.valdetia.rhomeo.api.process.Process p : processes) {
                p.cancel(true);
            }
            return super.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Holds one checkbox state; the property's bean is this object, so selectionChanged can tell
     * which axis changed.
     */
    private static abstract class Selection {

        protected final BooleanProperty selectedProperty = new SimpleBooleanProperty(this, "selection", false);

        /**
         * Read-only view for callers; this class binds the writable field directly.
         */
        public ReadOnlyBooleanProperty selectedProperty() {
            return selectedProperty;
        }
    }

    /**
     * Entry of the year axis, keyed by an int year compared with TrackingPoint.getYear().
     */
    private static class YearSelection extends Selection {

        private final int year;

        public YearSelection(int year) {
            super();
            this.year = year;
        }

        public int getYear() {
            return year;
        }
    }

    /**
     * Entry of the indicator axis; a null indicator is rejected.
     */
    private static class IndicatorSelection extends Selection {

        private final Indicator indicator;

        public IndicatorSelection(Indicator indicator) {
            super();
            ArgumentChecks.ensureNonNull("indicator", indicator);
            this.indicator = indicator;
        }

        public Indicator getIndicator() {
            return indicator;
        }
    }
}
