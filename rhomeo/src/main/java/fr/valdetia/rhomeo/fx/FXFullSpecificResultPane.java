/*
 * Shows the detailed results behind one indicator value of one year at a site, as one or two
 * tables. The constructor only stores its arguments and sets the layout. The file reading happens
 * in postConstruct, because resultStorage is injected only after construction. postConstruct
 * rebuilds a dashboard item from the selected value and asks ResultStorage for the main and
 * additional result files. Each file is decoded as CSV, first as located indices and then as plain
 * ones. buildTables splits the rows into a plain table and a located table, which has an extra
 * location column.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DashboardResultItem;
import fr.valdetia.rhomeo.api.result.IndicatorValuesByYearItem;
import fr.valdetia.rhomeo.core.CSVDecoder;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.result.ResultStorage;
import fr.valdetia.rhomeo.core.result.SimpleLocationIndex;
import fr.valdetia.rhomeo.core.result.SimpleYearIndex;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("fr.valdetia.rhomeo.fx.FXFullSpecificResultPane")
@Lazy
@Scope("prototype")
public class FXFullSpecificResultPane extends VBox {

    private final IndicatorValuesByYearItem selectedItem;

    private final Indicator indicator;

    private final String siteName;

    @Autowired
    private ResultStorage resultStorage;

    /**
     * Declares checked exceptions but only stores fields. Nothing here uses resultStorage, which
     * is still null at this point.
     */
    public FXFullSpecificResultPane(IndicatorValuesByYearItem selectedItem, Indicator indicator, String siteName) throws IOException, IntrospectionException, InstantiationException, IllegalAccessException {
        this.selectedItem = selectedItem;
        this.indicator = indicator;
        this.siteName = siteName;

        // UI
        setPadding(new Insets(10));
        setSpacing(10);
        // -1 is Region.USE_COMPUTED_SIZE, so the pane's preferred size follows its tables.
        setPrefSize(-1, -1);

    }

    @PostConstruct
    private void postConstruct() throws IOException, IntrospectionException, InstantiationException, IllegalAccessException {
        String indicatorName = indicator.getName();

        final IndicatorValuesByYearItem.PublishedValue pub = selectedItem.getValueForIndicator(indicatorName);
        // Without a value for this indicator, no files are read and the pane stays empty.
        if (pub != null) {
            // The item carries year, site, indicator, value and published flag, and it is what
            // ResultStorage receives to locate the files.
            DashboardResultItem dItem = new DashboardResultItem(selectedItem.getYear(), siteName, indicatorName, pub.getValue(), pub.isPublished());
            ArrayList<SimpleYearIndex> result = new ArrayList<>();
            Optional<Path> mainResults = resultStorage.getMainResults(dItem);
            if (mainResults.isPresent()) {
                result.addAll(readResult(mainResults.get()));
            }
            // Main rows come first and additional rows after them; a missing file just contributes
            // no rows.
            Optional<Path> otherResults = resultStorage.getAdditionalResults(dItem);
            if (otherResults.isPresent()) {
                result.addAll(readResult(otherResults.get()));
            }
            buildTables(result);
        }

    }

    /**
     * Moves every SimpleLocationIndex out of the given list with Iterator.remove, so the caller's
     * list keeps only plain rows. A table is added only for a non-empty group, plain first.
     * Example: five rows of which two are located give a three-row table followed by a two-row
     * table.
     */
    private void buildTables(List<SimpleYearIndex> result) throws IntrospectionException {
        List<SimpleLocationIndex> locValues = new ArrayList<>();
        Iterator<? extends SimpleYearIndex> it = result.iterator();
        while (it.hasNext()) {
            SimpleYearIndex current = it.next();
            if (current instanceof SimpleLocationIndex) {
                locValues.add((SimpleLocationIndex) current);
                it.remove();
            }
        }

        if (!result.isEmpty()) {
            TableView<SimpleYearIndex> table = buildSimpleTableView(FXCollections.observableList(result));
            getChildren().add(table);
        }

        if (!locValues.isEmpty()) {
            TableView<SimpleLocationIndex> table = buildLocationTableView(FXCollections.observableList(locValues));
            getChildren().add(table);
        }
    }

    private TableView<SimpleYearIndex> buildSimpleTableView(ObservableList<SimpleYearIndex> values) throws IntrospectionException {
        final TableView<SimpleYearIndex> table = new TableView<>();

        addCommonColumns(table);

        table.setItems(values);
        initResizePolicy(table);

        return table;
    }

    /**
     * Columns share the table width. The preferred height is 30 per row plus 30, so four rows give
     * 150, and it is never below 50. The binding recomputes when items are added or removed, or
     * when the cell size changes.
     */
    private void initResizePolicy(TableView table) {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        table.setMinHeight(50);

        table.setFixedCellSize(30);
        table.prefHeightProperty().bind(Bindings.createDoubleBinding(() -> (table.getFixedCellSize() * table.getItems().size()) + 30.0, table.getItems(), table.fixedCellSizeProperty())
        );
    }

    /**
     * The raw casts let the same SimpleYearIndex columns go into a table of a subtype. "Nom" is at
     * index 0 and "Valeur" at index 1, and values are shown through the rounding cell factory.
     */
    private void addCommonColumns(TableView<? extends SimpleYearIndex> table) {
        TableColumn<SimpleYearIndex, String> titleColumn = new TableColumn<>("Nom");
        titleColumn.setEditable(false);
        titleColumn.setCellValueFactory(cellData -> getTitle(cellData));

        TableColumn<SimpleYearIndex, Number> valueColumn = new TableColumn<>("Valeur");
        valueColumn.setEditable(false);
        valueColumn.setCellFactory(RhomeoCore.ROUNDING_CELL_FACTORY);
        valueColumn.setCellValueFactory(cellData -> getValue(cellData));

        table.getColumns().add((TableColumn) titleColumn);
        table.getColumns().add((TableColumn) valueColumn);
    }

    private TableView<SimpleLocationIndex> buildLocationTableView(ObservableList<SimpleLocationIndex> values) throws IntrospectionException {
        final TableView<SimpleLocationIndex> table = new TableView<>();

        addCommonColumns(table);

        TableColumn<SimpleLocationIndex, String> locColumn = new TableColumn<>();
        // The header reads "Habitat" for protocol P04, compared ignoring case, and "Point de
        // suivi" for every other protocol.
        if (indicator.getProtocol().getName().equalsIgnoreCase("P04")) {
            locColumn.setText("Habitat");
        } else {
            locColumn.setText("Point de suivi");
        }
        locColumn.setCellValueFactory(cellData -> getLocation(cellData));

        // Inserted at index 1, so the order is name, location, value.
        table.getColumns().add(1, locColumn);

        table.setItems(values);
        initResizePolicy(table);

        return table;

    }

    /**
     * Any exception from the located decoding triggers a second attempt as plain indices. An
     * exception from that second attempt propagates to postConstruct.
     */
    private static List<? extends SimpleYearIndex> readResult(Path resultsPath) throws IOException, IntrospectionException, InstantiationException, IllegalAccessException {
        try {
            return new CSVDecoder(resultsPath, SimpleLocationIndex.class).decode();
        } catch (Exception ex) {
            RhomeoCore.LOGGER.info("Impossible de lire en tant que résultat localisé. Essai de lecture en résultat non localisé.");
            return new CSVDecoder(resultsPath, SimpleYearIndex.class).decode();
        }
    }

    /**
     * Each call wraps the index's current name in a new property, and a null row gives a null cell
     * value. getValue and getLocation follow the same pattern.
     */
    private static ObservableValue<String> getTitle(TableColumn.CellDataFeatures<SimpleYearIndex, String> cdf) {
        final SimpleYearIndex index = cdf.getValue();
        if (index == null) {
            return null;
        }

        return new SimpleStringProperty(index.getName());
    }

    private static ObservableValue<Number> getValue(TableColumn.CellDataFeatures<SimpleYearIndex, Number> cdf) {
        final SimpleYearIndex index = cdf.getValue();
        if (index == null) {
            return null;
        }

        return new SimpleObjectProperty<>(index.getValue());
    }

    private static ObservableValue<String> getLocation(TableColumn.CellDataFeatures<SimpleLocationIndex, String> cdf) {
        final SimpleLocationIndex index = cdf.getValue();
        if (index == null) {
            return null;
        }

        return new SimpleStringProperty(index.getLocation());
    }

}
