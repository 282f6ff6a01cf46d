/*
 * Builds the dashboard: the site menu on top and, below it, a table of the selected site's
 * indicator values with one row per year. Every change of the site, which belongs to the menu,
 * makes refresh reload the rows. Double-clicking a cell, or using the context menu, opens the
 * details of that value. The context menu can also publish the site's unpublished results on a
 * background task, and a button opens one window for all preference panes. Indicator columns are
 * created once, during init, from the indicators the session knows.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.api.result.IndicatorValuesByYearItem;
import fr.valdetia.rhomeo.api.ui.DashboardMenuItem;
import fr.valdetia.rhomeo.api.ui.PreferencePane;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.DashboardResultsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;

import org.apache.commons.net.ftp.FTPClient;
import org.geotoolkit.gui.javafx.util.TaskManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The dashboard: the menu of sites and protocols, the results of the selected site by year
 * (a value opens its details, unpublished values can be published), and the preferences.
 */
@Component
@Scope("prototype")
public class FXDashboardPane extends BorderPane {

    /**
     * Prototype scope gives every injection a new pane, with its own menu and table.
     */
    @Autowired
    private FXDashboardMenuPane menu;

    @Autowired
    private Session session;

    @Autowired
    private DashboardResultsManager resultsManager;

    @Autowired
    private List<PreferencePane> preferencePanes;

    /**
     * Not required: when no bean exists, the empty default stays and the context menu gets no
     * extra items.
     */
    @Autowired(required = false)
    private List<DashboardMenuItem> menuItems = Collections.emptyList();

    private final TableView<IndicatorValuesByYearItem> results = new TableView<>();

    /**
     * Runs after injection, so menu, session and the bean lists are all set by now.
     */
    @PostConstruct
    private void init() {
        setTop(menu);
        final TableColumn<IndicatorValuesByYearItem, Integer> year = new TableColumn<>("Année");
        year.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().getYear()));
        results.getColumns().add(year);
        // Columns are fixed at this point, sorted by the indicators' natural order. Indicators
        // added later get no column.
        session.getIndicators().stream().sorted().forEach(indicator -> results.getColumns().add(column(indicator)));
        // Cell selection lets showDetails know which indicator column was clicked, not just the
        // row.
        results.getSelectionModel().setCellSelectionEnabled(true);
        results.setPlaceholder(new Label("Aucun résultat ajouté au tableau de bord pour ce site."));
        results.setOnMouseClicked(evt -> {
            if (evt.getClickCount() == 2) {
                showDetails();
            }
        });
        final ContextMenu context = new ContextMenu();
        final MenuItem details = new MenuItem("Voir le détail");
        details.setOnAction(evt -> showDetails());
        final MenuItem publish = new MenuItem("Publier les valeurs non publiées");
        publish.setOnAction(evt -> publish());
        context.getItems().addAll(details, publish);
        // Each extension receives the table and adds an item only when it returns one.
        menuItems.forEach(item -> item.createItem(results).ifPresent(context.getItems()::add));
        results.setContextMenu(context);

        final Button preferences = new Button("Préférences", new ImageView(Rhomeo.ICON_COG));
        preferences.setOnAction(evt -> showPreferences());
        final HBox title = new HBox(10, new Label("Résultats du site"), new Pane(), preferences);
        // The growing empty pane pushes the preferences button to the right end.
        HBox.setHgrow(title.getChildren().get(1), javafx.scene.layout.Priority.ALWAYS);
        title.setAlignment(Pos.CENTER_LEFT);
        final VBox center = new VBox(6, title, results);
        center.setPadding(new Insets(8));
        VBox.setVgrow(results, javafx.scene.layout.Priority.ALWAYS);
        setCenter(center);
        // Nothing is loaded until a site is set, since only a change of site calls refresh.
        siteProperty().addListener((obs, oldSite, newSite) -> refresh());
    }

    private TableColumn<IndicatorValuesByYearItem, IndicatorValuesByYearItem.PublishedValue> column(final Indicator indicator) {
        final TableColumn<IndicatorValuesByYearItem, IndicatorValuesByYearItem.PublishedValue> col = new TableColumn<>(indicator.getName());
        // The indicator stored as user data is how showDetails tells indicator columns apart from
        // the year column, which has none.
        col.setUserData(indicator);
        // Values are matched to the column by indicator name.
        col.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().getValueForIndicator(indicator.getName())));
        col.setCellFactory(c -> new TableCell<IndicatorValuesByYearItem, IndicatorValuesByYearItem.PublishedValue>() {
            @Override
            protected void updateItem(IndicatorValuesByYearItem.PublishedValue item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells are cleared when they are empty or hold no value, so they never
                // show text or an icon left from another row.
                if (empty || item == null || item.getValue() == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(RhomeoCore.SIMPLE_DECIMAL_FORMAT.format(item.getValue()));
                    // A green check marks a published value; a gray circle marks one that is not
                    // published yet.
                    setGraphic(new ImageView(item.isPublished() ? Rhomeo.ICON_CHECK_GREEN : Rhomeo.ICON_CIRCLE_GRAY));
                }
            }
        });
        return col;
    }

    /**
     * Reads the results of the selected site again.
     */
    public void refresh() {
        final Site site = siteProperty().get();
        try {
            // Copied into a mutable list so it can be sorted; no site gives an empty table.
            final List<IndicatorValuesByYearItem> items = site == null ? new ArrayList<>() : new ArrayList<>(resultsManager.getDashboardResultsByYear(site));
            // Rows follow the items' natural order.
            Collections.sort(items);
            results.setItems(FXCollections.observableList(items));
        } catch (Exception e) {
            Rhomeo.LOGGER.log(Level.WARNING, "Cannot read the dashboard results", e);
            results.setItems(FXCollections.observableArrayList());
        }
    }

    /**
     * Opens the main and additional results of the selected value.
     */
    private void showDetails() {
        final List<TablePosition> cells = results.getSelectionModel().getSelectedCells();
        // Only the first selected cell counts. The year column, or no selection, does nothing.
        if (cells.isEmpty() || !(cells.get(0).getTableColumn().getUserData() instanceof Indicator)) {
            return;
        }
        final Indicator indicator = (Indicator) cells.get(0).getTableColumn().getUserData();
        final IndicatorValuesByYearItem item = results.getItems().get(cells.get(0).getRow());
        // An empty cell opens no window.
        if (item.getValueForIndicator(indicator.getName()) == null) {
            return;
        }
        final Stage stage = Rhomeo.newStage();
        stage.setTitle(indicator.getName() + " - " + item.getYear());
        stage.initModality(Modality.APPLICATION_MODAL);
        // The details pane is a new prototype built for this row, indicator and site name.
        final ScrollPane details = new ScrollPane(session.createPrototype(FXFullSpecificResultPane.class, item, indicator, siteProperty().get().getName()));
        details.setFitToWidth(true);
        stage.setScene(new Scene(details, 700, 500));
        stage.show();
    }

    /**
     * Publishes on the results access point the values of the site not published yet.
     */
    private void publish() {
        final Site site = siteProperty().get();
        if (site == null) {
            return;
        }
        // Runs off the FX thread under the task manager. Reading, filtering and publishing all
        // happen in the task.
        final javafx.concurrent.Task<Boolean> task = TaskManager.INSTANCE.submit("Publication des résultats", () -> {
            final List<DashboardResultItem> toPublish = new ArrayList<>();
            // Only results not published yet are sent, so values already published are not sent
            // again.
            for (DashboardResultItem item : resultsManager.getDashboardResultsForSite(site)) {
                if (!item.isPublished()) {
                    toPublish.add(item);
                }
            }
            final FTPClient ftp = session.connectResultFTP();
            try {
                resultsManager.publishResults(site, toPublish, ftp);
            } finally {
                ftp.disconnect();
            }
            return true;
        });
        // The table shows the published state once the task is over.
        task.setOnSucceeded(evt -> refresh());
        // A failure only shows an alert; the table is not refreshed.
        task.setOnFailed(evt -> Rhomeo.showAlert(Alert.AlertType.ERROR, "La publication a échoué : " + task.getException().getLocalizedMessage()));
    }

    /**
     * Opens one window holding every preference pane, saved together.
     */
    private void showPreferences() {
        final Stage stage = Rhomeo.newStage();
        stage.setTitle("Préférences");
        stage.initModality(Modality.APPLICATION_MODAL);
        final VBox panes = new VBox(10);
        for (PreferencePane pane : preferencePanes) {
            // Separators go only between panes, never before the first.
            if (!panes.getChildren().isEmpty()) {
                panes.getChildren().add(new Separator());
            }
            panes.getChildren().add(pane.getEditor());
        }
        final Button cancel = new Button("Fermer");
        cancel.setCancelButton(true);
        cancel.setOnAction(evt -> stage.close());
        final Button save = new Button("Enregistrer");
        save.setDefaultButton(true);
        save.setOnAction(evt -> {
            // Every pane is saved, in list order, and only when the save button is pressed. The
            // close button and the Escape key just close the window.
            preferencePanes.forEach(PreferencePane::save);
            stage.close();
        });
        final HBox buttons = new HBox(8, cancel, save);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        final ScrollPane scroll = new ScrollPane(panes);
        scroll.setFitToWidth(true);
        final BorderPane root = new BorderPane(scroll, null, null, buttons, null);
        root.setPadding(new Insets(10));
        final Scene scene = new Scene(root, 640, 700);
        scene.getStylesheets().add("/fr/valdetia/rhomeo/theme.css");
        stage.setScene(scene);
        stage.show();
    }

    /**
     * @return The selected site.
     */
    public ObjectProperty<Site> siteProperty() {
        // The property belongs to the menu, so choosing a site there triggers the refresh listener
        // added in init.
        return menu.siteProperty();
    }
}
