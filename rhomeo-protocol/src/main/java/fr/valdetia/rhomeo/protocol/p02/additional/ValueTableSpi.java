/*
 * Supplies the JavaFX result view for the P02 protocol's additional values. Spring injects the
 * protocol. getResultNode checks that the collection holds Value items and builds a bold label
 * above a read-only table with one row per Value: a year column, a name column and eleven count
 * columns headed 0 to 10.
 */
package fr.valdetia.rhomeo.protocol.p02.additional;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.result.AdditionalValue;
import fr.valdetia.rhomeo.api.ui.AdditionalResultSpi;
import fr.valdetia.rhomeo.protocol.p02.P02;

import java.util.Collection;
import java.util.Optional;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValueTableSpi implements AdditionalResultSpi {

    @Autowired
    P02 protocol;

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public Optional<Node> getResultNode(Collection<AdditionalValue> values) {
        // Only the first element's type is tested; for null, empty or non-Value collections no
        // node is offered.
        if (values != null && !values.isEmpty() && values.iterator().next() instanceof Value) {
            final Label label = new Label("Nombre d'observations par valeur indicatrice");
            label.getStyleClass().add("text-bold");
            // The double cast through raw Collection is needed to turn the AdditionalValue
            // collection into a Value collection. In the BorderPane constructor the table is the
            // center and the label the top.
            return Optional.of(new BorderPane(createTable((Collection<Value>) (Collection) values), label, null, null, null));
        }
        return Optional.empty();
    }

    private TableView<Value> createTable(Collection<Value> items) {
        TableView<Value> table = new TableView<>();
        // Spreads the width over all thirteen columns instead of adding a horizontal scroll.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setEditable(false);

        TableColumn<Value, Integer> yearColumn = new TableColumn<>("Année");
        yearColumn.setCellValueFactory(cellData -> new SimpleIntegerProperty(cellData.getValue().getYear()).asObject());
        table.getColumns().add(yearColumn);

        TableColumn<Value, String> nameColumn = new TableColumn<>("Nom");
        nameColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));
        table.getColumns().add(nameColumn);
        // Eleven matches the size of the Value array; each header is the slot index as text.
        for (int i = 0; i < 11; i++) {
            TableColumn<Value, Integer> column = new TableColumn(Integer.toString(i));
            // The lambda needs an effectively final copy because i keeps changing. For the column
            // headed 3 it reads allValues()[3].
            int idx = i;
            column.setCellValueFactory(cellData -> new SimpleIntegerProperty(cellData.getValue().allValues()[idx]).asObject());
            table.getColumns().add(column);
        }
        // The items are copied into a new observable list, so later changes to the given
        // collection do not show in the table.
        table.setItems(FXCollections.observableArrayList(items));
        return table;

    }
}
