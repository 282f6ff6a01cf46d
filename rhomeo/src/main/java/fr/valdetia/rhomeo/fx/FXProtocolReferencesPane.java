/*
 * Shows the versions of one reference table as table rows, built from both the installed and the
 * distant versions the manager holds. Every change goes through run. An install or uninstall task
 * is submitted to the task manager, and if it succeeds a refresh task follows. When that refresh
 * ends, fill rebuilds the rows. The tick column is a single choice among installed rows, kept by
 * listeners that fill attaches to each row. The constructor ends with run(null), so rows appear
 * only after a first refresh has finished or failed.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.ReferenceManager;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

import org.geotoolkit.gui.javafx.util.TaskManager;

/**
 * The versions of a reference table, installed and on the server, one row each: the one to use
 * is ticked (among the installed ones), and each version can be installed or removed.
 */
public class FXProtocolReferencesPane<T extends Reference> extends TableView<Object> {

    private final ReferenceDescription<T> description;
    /**
     * Obtained from the description with getOrCreate; every install, uninstall and refresh, and
     * both version lists read by fill, go through it.
     */
    private final ReferenceManager<T> manager;

    public FXProtocolReferencesPane(final ReferenceDescription<T> description) throws IntrospectionException {
        this.description = description;
        this.manager = ReferenceManager.getOrCreate(description);
        getStyleClass().add("protocol-references");

        final TableColumn<Object, Boolean> used = new TableColumn<>("Utilisée");
        // Returns the row's own property, so the check box cell writes a tick straight into it and
        // the listeners set up in fill react; the column and the table are both made editable for
        // this.
        used.setCellValueFactory(c -> ((ReferenceLineItem) c.getValue()).selected);
        used.setCellFactory(CheckBoxTableCell.forTableColumn(used));
        used.setEditable(true);
        final TableColumn<Object, String> version = new TableColumn<>("Version");
        version.setCellValueFactory(c -> new SimpleStringProperty(((ReferenceLineItem) c.getValue()).version.toString()));
        final TableColumn<Object, String> state = new TableColumn<>("État");
        state.setCellValueFactory(c -> new SimpleStringProperty(((ReferenceLineItem) c.getValue()).installed
                ? "Installée" : "Disponible sur le serveur"));
        final TableColumn<Object, ReferenceLineItem> action = new TableColumn<>();
        action.setCellValueFactory(c -> new SimpleObjectProperty<>((ReferenceLineItem) c.getValue()));
        // Cells are reused across rows, so an empty or null row clears its graphic. A filled row
        // gets a new button whose label and action follow that row's installed flag.
        action.setCellFactory(c -> new TableCell<Object, ReferenceLineItem>() {
            @Override
            protected void updateItem(ReferenceLineItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                final Button button = new Button(item.installed ? "Désinstaller" : "Installer");
                // The task is created at click time for the row's version; run chains a refresh
                // after it.
                button.setOnAction(evt -> run(item.installed ? manager.uninstall(item.version) : manager.install(item.version)));
                setGraphic(button);
            }
        });
        final TableColumn<Object, String> title = new TableColumn<>(description.getTitle());
        title.getColumns().addAll(used, version, state, action);
        getColumns().add(title);
        setEditable(true);
        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY);
        // Starts the first refresh; until it ends, the table has no rows.
        run(null);
    }

    /**
     * Runs an install or uninstall task, then the refresh of the versions, then shows them.
     */
    private void run(final Task operation) {
        final Task refresh = manager.refresh();
        // With no operation only a refresh is submitted; if it fails, a warning is logged and fill
        // still runs on the lists the manager already holds.
        if (operation == null) {
            refresh.setOnSucceeded(evt -> fill());
            refresh.setOnFailed(evt -> {
                Rhomeo.LOGGER.log(Level.WARNING, "Cannot list the distant versions", refresh.getException());
                fill();
            });
            TaskManager.INSTANCE.submit(refresh);
        } else {
            // Only a successful operation leads to a refresh; a failed one shows its message and
            // leaves the rows as they were.
            operation.setOnSucceeded(evt -> run(null));
            operation.setOnFailed(evt -> Rhomeo.showAlert(Alert.AlertType.ERROR, "L'opération sur le référentiel a échoué : "
                    + operation.getException().getLocalizedMessage()));
            TaskManager.INSTANCE.submit(operation);
        }
    }

    private void fill() {
        final DataContext dc = Session.getInstance().getDataContext();
        // With no data context, or no entry for this reference type, current is null and no row
        // starts ticked.
        final Version current = dc == null ? null : dc.getReferences().get(description.getReferenceType());
        // The reverse of Version's natural order is used, and the set merges duplicates: a version
        // that is both installed and on the server, say 1.0, gives a single row, marked installed.
        final TreeSet<Version> versions = new TreeSet<>(Collections.reverseOrder());
        versions.addAll(manager.getInstalledVersions());
        versions.addAll(manager.getDistantVersions());
        final List<Object> items = new ArrayList<>();
        for (Version v : versions) {
            final ReferenceLineItem item = new ReferenceLineItem(v, manager.getInstalledVersions().contains(v));
            // The initial tick is set before the listener is added, so it does not untick the
            // other rows.
            item.selected.set(item.installed && v.equals(current));
            item.selected.addListener((obs, was, now) -> {
                // Ticking a row that is only on the server is undone at once. Ticking an installed
                // row unticks every other row, so at most one row stays ticked. Unticking changes
                // nothing else.
                if (now && !item.installed) {
                    item.selected.set(false);
                } else if (now) {
                    getItems().stream().filter(o -> o != item).forEach(o -> ((ReferenceLineItem) o).selected.set(false));
                }
            });
            items.add(item);
        }
        // All rows are replaced in one call on the FX thread; the new items make the action cells
        // run updateItem again and rebuild their buttons.
        Platform.runLater(() -> getItems().setAll(items));
    }

    public Class getReferenceClass() {
        return description.getReferenceType();
    }

    /**
     * A version of the reference table.
     */
    public static class ReferenceLineItem {

        private final Version version;
        private final boolean installed;
        /**
         * The only mutable part of a row: the tick, which isSelected reads back.
         */
        private final BooleanProperty selected = new SimpleBooleanProperty();

        ReferenceLineItem(final Version version, final boolean installed) {
            this.version = version;
            this.installed = installed;
        }

        public boolean isSelected() {
            return selected.get();
        }

        public Version getVersion() {
            return version;
        }
    }
}
