/*
 * Shows a panel for entering P04 statements in a table that shares the session dataset's item
 * list, with add, delete and finalize actions. The constructor loads the FXML, builds the table,
 * binds its preferred height to the row count, and ties button enablement to selection and
 * emptiness. validate runs bean validation over the dataset. When there are violations it lists
 * them with their row numbers; otherwise it runs the I04 and I07 indicator processes in the
 * background, stores the collected indices in the session and requests the FINALIZATION step. The
 * constructor tolerates a session without a dataset, but addStatement, deleteSelection and
 * validate expect one.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.protocol.p04.P04Statement;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.sis.util.ArgumentChecks;
import org.geotoolkit.gui.javafx.util.TaskManager;

public class P04Editor extends BorderPane {

    @FXML
    private Button uiFinalize;
    @FXML
    private BorderPane uiTableContainer;
    @FXML
    private Button uiDelete;

    private final Session session;
    private final StatementTable<P04Statement> table;

    /**
     * This field stays null when the session had no dataset at construction.
     */
    DoubleBinding sizeBinding = null;

    public P04Editor(final Session session) throws IntrospectionException {
        // Fails fast on a null session before any UI is built.
        ArgumentChecks.ensureNonNull("Session", session);

        this.session = session;
        // Must run before the lines below, because uiTableContainer, uiDelete and uiFinalize are
        // only injected by the FXML load.
        Rhomeo.loadFXML(this);

        table = new StatementTable<>(P04Statement.class, "trackingPoint", "date", "remarks");
        table.sortColumns(
                "year",
                "habitat",
                "humine",
                "acids",
                "pt",
                "cot");
        // The constrained policy shares the table width among the six columns, so there is no
        // horizontal scrollbar.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        uiTableContainer.setCenter(table);
        if (session.getDataset() != null) {
            // The table shows the dataset's own list, so the additions and removals made by
            // addStatement and deleteSelection appear at once.
            table.setItems(session.getDataset().getItems());
            // A fixed cell size is what makes the height formula below exact.
            table.setFixedCellSize(32);
            sizeBinding = Bindings.createDoubleBinding(() -> {
                // At least one row height is reserved. With 0 items the height is 32*1+30 = 62,
                // and with 3 items it is 32*3+30 = 126. The value is recomputed whenever the item
                // list or the cell size changes.
                int elementNb = table.getItems().size() < 1 ? 1 : table.getItems().size();
                return table.getFixedCellSize()*elementNb + 30; // +30 pour la ligne d'en tête.
            }, table.getItems(), table.fixedCellSizeProperty());

            table.prefHeightProperty().bind(sizeBinding);
        }

        // Delete is enabled only while a row is selected, and finalize only while the table has
        // rows.
        uiDelete.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        uiFinalize.disableProperty().bind(Bindings.isEmpty(table.getItems()));
    }

    @FXML
    void addStatement(final ActionEvent event) throws ReflectiveOperationException {

        // The new statement is created by reflection from the protocol's data type, which
        // therefore needs an accessible no-argument constructor.
        session.getDataset().getItems().add(session.getDataContext().getProtocol().getDataType().newInstance());

    }

    @FXML
    void deleteSelection(final ActionEvent event) {

        // The selection is copied first, because removing items changes the selection model's live
        // list while removeIf is still iterating.
        final Collection<Statement> selectedItems = new ArrayList<>(table.getSelectionModel().getSelectedItems());

        if (!selectedItems.isEmpty()) {

            // Matching uses identity (==), so a distinct statement that is merely equal to a
            // selected one is kept.
            session.getDataset().getItems().removeIf(item -> {

                for (Statement selected : selectedItems) {

                    if (selected == item) {
                        return true;
                    }
                }
                return false;
            });
        }
    }

    @FXML
    void validate(final ActionEvent event) {

        final Validator validator = session.getBean(Validator.class);
        final Set<ConstraintViolation<Dataset>> result = validator.validate(session.getDataset());

        if (result != null && !result.isEmpty()) {

            final StringBuilder builder = new StringBuilder("La saisie n'est pas valide : ");
            for (final ConstraintViolation cv : result) {

                builder.append(System.lineSeparator()).append(" - ");

                // The violation's leaf bean is mapped back to its row by identity. If it is not a
                // table item, the index stays -1 and no "Ligne" prefix is written. For a leaf at
                // position 0 the text reads "Ligne 1 : ".
                int index = -1;
                final Object leafBean = cv.getLeafBean();
                for (int i = 0; i < table.getItems().size(); i++) {

                    if (leafBean == table.getItems().get(i)) {

                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    builder.append("Ligne ").append(index + 1).append(" : ");
                }

                builder.append(cv.getMessage());
            }

            Rhomeo.showAlert(Alert.AlertType.WARNING, builder.toString());
        } else {

            Indicator i04 = null;
            Indicator i07 = null;
            // The loop stops as soon as both indicators are found and skips every other name. If
            // only one is found, it scans the whole list.
            for (final Indicator i : session.getIndicators()) {

                if ("I04".equals(i.getName())) {

                    i04 = i;
                    if (i07 == null) continue;
                } else if ("I07".equals(i.getName())) {

                    i07 = i;
                    if (i04 == null) continue;
                } else {
                    continue;
                }
                break;
            }

            final List<Process> processes = new ArrayList<>();

            if (i04 != null) {
                // Each process starts as soon as it is created, and each one must be a Task or the
                // cast fails. Both indicators receive separate ProcessContext objects built on the
                // same dataset.
                i04.createProcesses(new ProcessContext(session.getDataset(), session.getDataContext())).forEach(p -> {

                    TaskManager.INSTANCE.submit((Task) p);
                    processes.add(p);
                });
            }
            if (i07 != null) {
                i07.createProcesses(new ProcessContext(session.getDataset(), session.getDataContext())).forEach(p -> {

                    TaskManager.INSTANCE.submit((Task) p);
                    processes.add(p);
                });
            }

            // Runs in the background and blocks on each process in turn. A failed process fails the
            // task, so no partial results are kept and the user is told. The set drops duplicate
            // indices.
            final Task<Set<Index>> t = new TaskManager.MockTask("Traitement des résultats...", () -> {
                final Set<Index> indices = new HashSet<>();

                for (final Process p : processes) {
                    try {
                        // Every process result must be a collection of Index; the cast is
                        // unchecked.
                        indices.addAll((Collection<? extends Index>) p.get());
                    } catch (Exception ex) {
                        Rhomeo.LOGGER.log(Level.WARNING, "A process failed", ex);
                        throw ex;
                    }
                }

                return indices;
            });
            // Task handlers run on the JavaFX thread. The results are stored before the step
            // change, so the finalization step can read them.
            t.setOnSucceeded(evt -> {
                session.setResults(t.getValue());
                session.requestWorkflowStep(WorkflowStep.FINALIZATION);
            });
            t.setOnFailed(evt -> Rhomeo.showAlert(Alert.AlertType.WARNING, "Une erreur s'est produite. Impossible de procéder à la finalisation."));
            TaskManager.INSTANCE.submit(t);
            // Runs right after submission, while the background task may still be working.
            FXDatasetPane.setProcessContext(session);
        }
    }
}
