/*
 * Finishes a session, letting the user start a new form, export the session's results to a zip
 * archive, add them to the local dashboard, or publish them. Each long action runs as a
 * TaskManager task. Each button's disable state is bound to its task's running state, then unbound
 * and disabled for good once the task succeeds. Two boolean properties carry state between the
 * actions. onDashboardProperty tells publishing whether stored dashboard items need a follow-up
 * update. publishedProperty is read by getResults, so items built after a successful publish are
 * already flagged as published.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.DashboardResultsManager;
import fr.valdetia.rhomeo.core.result.ResultStorage;
import fr.valdetia.rhomeo.core.result.ResultWriter;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.geotoolkit.gui.javafx.util.TaskManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Onglet de finalisation de la session (export ou publication).
 */
@Component("fr.valdetia.rhomeo.fx.FXFinalizationPane")
@Scope("prototype")
public class FXFinalizationPane extends VBox implements InternationalResource {

    @FXML
    private Button addToDashboardBtn;

    @FXML
    private Button publishBtn;

    @Autowired
    private Session session;
    @Autowired
    private DashboardResultsManager resultsManager;
    @Autowired
    private ResultWriter resultWriter;
    @Autowired
    private ResultStorage resultStorage;

    /**
     * Becomes true only in the publish success handler; getResults copies its current value into
     * every item it builds.
     */
    private final BooleanProperty publishedProperty = new SimpleBooleanProperty(false);
    /**
     * Becomes true only after the dashboard save succeeds; the publish success handler reads it to
     * decide whether stored items must be re-flagged.
     */
    private final BooleanProperty onDashboardProperty = new SimpleBooleanProperty(false);

    public FXFinalizationPane() {
        // The FXML is loaded in the constructor, while the @Autowired fields are only set by
        // Spring after the constructor returns.
        Rhomeo.loadFXML(this, FXFinalizationPane.class);
    }

    @FXML
    private void newForm() {
        session.requestWorkflowStep(null);
    }

    @FXML
    private void exportResults() {

        // The default name is organization_site_protocol_ followed by the year, month and day
        // appended with no separator, month and day on two digits.
        final String initialFileName = new StringBuilder(String.valueOf(session.getDataContext().getSite().getOrganization())).append('_')
                .append(session.getDataContext().getSite().getName()).append('_').append(session.getDataContext().getProtocol().getName())
                .append('_').append(session.getDataContext().getDate().getYear()).append(String.format("%02d", session.getDataContext().getDate().getMonthValue()))
                .append(String.format("%02d", session.getDataContext().getDate().getDayOfMonth())).append(".zip").toString();
        
        final FileChooser.ExtensionFilter zipFilter = new FileChooser.ExtensionFilter("Archive zip", "*.zip");
        // The built name is offered as the default file; the month and day use %02d, so month 3
        // becomes "03". A null result returns before any task is submitted.
        final File outputFile = Rhomeo.askOutputFilePopup(initialFileName, this, zipFilter);
        if (outputFile == null)
            return;

        TaskManager.INSTANCE.submit("Export de résultats", () -> {
            final Path outputPath = outputFile.toPath();
            // Any file already at the chosen path is removed before the zip file system is opened
            // on that path.
            Files.deleteIfExists(outputPath);
            // The try-with-resources closes the zip file system once the writer chain finishes or
            // throws.
            try (FileSystem fs = RhomeoCore.toZipFileSystem(outputPath)) {
                // All writes go under the zip's first root directory, in the order metadata,
                // results, attributes, then additional values.
                resultWriter.prepareWriting(fs.getRootDirectories().iterator().next())
                        .writeMetadataText()
                        .writeResults()
                        .writeAttributs(session)
                        .writeAdditionalValues();
            }
            return true;
        });

    }

    @FXML
    private void addToDashboard() {
        Alert a = new Alert(Alert.AlertType.CONFIRMATION, getFormatedResourceString("alert-add-to-dashboard"), ButtonType.YES, ButtonType.NO);
        a.setResizable(true);
        ButtonType res = a.showAndWait().get();
        if (res == ButtonType.YES) {
            // The MockTask is built by hand rather than through submit(name, callable), so its
            // running property and success handler can be wired before it is submitted.
            TaskManager.MockTask task = new TaskManager.MockTask("Sauvegarde des résultats", () -> {
                // Results are stored before the dashboard items are added, inside the same task.
                resultStorage.store();
                resultsManager.addDashboardResultsItems(getResults());
                return true;
            });
            // The button is disabled while the task runs. With no failure handler, the binding
            // stays in place, so the button re-enables if the task fails.
            addToDashboardBtn.disableProperty().bind(task.runningProperty());
            task.setOnSucceeded(evt -> Platform.runLater(() -> {
                // The binding must be removed first, because calling set on a bound JavaFX
                // property throws. The button then stays disabled, so the same results cannot be
                // added twice.
                addToDashboardBtn.disableProperty().unbind();
                addToDashboardBtn.setDisable(true);
                onDashboardProperty.set(true);
            }));
            TaskManager.INSTANCE.submit(task);
        }
    }

    /**
     * Builds one dashboard item per session index whose SPI name matches its indicator's default
     * index. It returns an empty list when the session has no results. A null value stays null,
     * and other values are converted to Double.
     */
    private List<DashboardResultItem> getResults() {
        final List<DashboardResultItem> items = new ArrayList<>();
        final Set<Index> results = session.getResults();
        if (results != null && !results.isEmpty()) {
            final DataContext context = session.getDataContext();
            results.forEach((result) -> {
                //We add as a dashboard result only the default index of an indicator
                if (result.getSpi().getName().equals(result.getSpi().getIndicator().getDefaultIndex())) {
                    // The published flag is read now, so it is true only if publishing has already
                    // succeeded on this pane.
                    items.add(new DashboardResultItem(result.getYear(), context.getSite().getName(), result.getSpi().getIndicator().getName(), result.getValue() == null ? null : Double.valueOf(result.getValue().doubleValue()), publishedProperty.get())
                    );
                }
            });
        }
        return items;
    }

    @FXML
    private void publishResults(ActionEvent evt) {
        // Items are built before publishing starts, so their published flag is false unless a
        // publish already succeeded. The success handler later flips these same objects.
        List<DashboardResultItem> results = getResults();
        Task publish = publishSiteResults();
        publishBtn.disableProperty().bind(publish.runningProperty());
        publish.setOnSucceeded(event -> Platform.runLater(() -> {
            publishedProperty.set(true);
            publishBtn.disableProperty().unbind();
            publishBtn.setDisable(true);
            // If the items were added to the dashboard earlier, they are re-flagged and saved.
            // Otherwise nothing is updated here, and a later addToDashboard picks up the true
            // published flag through getResults.
            if (onDashboardProperty.get()) {
                TaskManager.INSTANCE.submit("Mise à jour des résultats locaux", () -> {
                    for (DashboardResultItem item : results) {
                        item.setPublished(true);
                    }
                    resultsManager.updateResults(results);
                    return true;
                });
            }
        }));
        // The disable binding is never removed on failure, so the publish button becomes usable
        // again once the task stops.
        publish.setOnFailed(event -> Platform.runLater(() -> {
            Rhomeo.showAlert(Alert.AlertType.ERROR, "La publication des résultats a échouée !");
        }));
        TaskManager.INSTANCE.submit(publish);
    }

    /**
     * Returns the task unsubmitted, so the caller can attach its handlers and binding before
     * calling submit.
     */
    private Task publishSiteResults() {
        return new TaskManager.MockTask("Publication de résultats", () -> {
            resultsManager.publishResults();
            return true;
        });
    }
}
