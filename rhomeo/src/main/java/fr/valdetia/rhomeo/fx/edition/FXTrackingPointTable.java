/*
 * Lists one filter row for each distinct pair of tracking point and date found in the session's
 * statements, with a live count of matching statements per row. The statements are wrapped in a
 * FilteredList whose predicate is the pre-filter. It starts null, so every statement passes, and
 * narrowing it reshapes both the counts and the rows. Changes to that list go through
 * datasetChanged, which adds rows for new pairs through addFilters and drops rows whose count
 * falls to zero through removeObsolete. removeObsolete reads the count column, so rows and counts
 * rely on the same per-row binding.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.ui.FilterTable;
import fr.valdetia.rhomeo.api.ui.FilterTableSpi;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p01.P01;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * TrackingPoint table can show datas filtered by {@link TrackingPoint} and
 * date, indicating each sub-dataset size.
 * 
 * 
 */
public class FXTrackingPointTable extends FilterTable<ByNameAndDateFilter> {

    /**
     * A preconfigured cell factory to format LocalDate into something meaningful.
     */
    private static final Callback<TableColumn<ByNameAndDateFilter, LocalDate>, TableCell<ByNameAndDateFilter, LocalDate>> DATE_CELL_FACTORY =
            column -> createDateCell(column);

    private final Session session;
    private final TableColumn<ByNameAndDateFilter, Integer> nbColumn;
    /**
     * Session statements after the pre-filter; every row and every count is derived from this
     * list.
     */
    private final FilteredList<Statement> dataset;

    public FXTrackingPointTable(final Session session) {
        this.session = session;

        final TableColumn<ByNameAndDateFilter, String> nameColumn = new TableColumn<>("Nom");
        nameColumn.setCellValueFactory(input -> new SimpleStringProperty(input.getValue().getName()));
        final TableColumn<ByNameAndDateFilter, LocalDate> dateColumn = new TableColumn<>("Date");
        dateColumn.setCellValueFactory(input -> new SimpleObjectProperty<>(input.getValue().getDate()));
        dateColumn.setCellFactory(DATE_CELL_FACTORY);
        // Column title for nb will adapt from protocol, if possible.
        // If we want to add new rules for different protocols, this is the place to go.
        String nbTitle = "Nombre";
        // The title is chosen once, at construction: "Nombre" without a data context or protocol,
        // the horizons label for P01, and the observations label for any other protocol.
        if(session.getDataContext() != null && session.getDataContext().getProtocol() != null) {
            Protocol p = session.getDataContext().getProtocol();
            if(p instanceof P01) {
                nbTitle = "Nombre d'horizons";
            } else {
                nbTitle = "Nombre d'observations";
            }
        }
        nbColumn = new TableColumn<>(nbTitle);
        nbColumn.setCellValueFactory(cellFeature -> getSubsetSize(cellFeature));
        getColumns().addAll(nameColumn, dateColumn, nbColumn);
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Starts empty; rows are only added by addFilters.
        setItems(FXCollections.observableArrayList());

        // A null predicate lets every statement through, so at first all of them seed rows.
        dataset = session.getDataset().getItems().filtered(null);
        dataset.addListener((ListChangeListener.Change<? extends Statement> c) -> datasetChanged(c));
        addFilters(dataset);
    }

    public Predicate<? super Statement> getPreFilter() {
        return dataset.getPredicate();
    }

    @Override
    public void setPreFilter(Predicate<Statement> filter) {
        // Replacing the predicate refilters dataset. That raises change events, which
        // datasetChanged handles, and every count binding follows the new content.
        dataset.setPredicate(filter);
    }

    public ObjectProperty<Predicate<? super Statement>> preFilterProperty() {
        return dataset.predicateProperty();
    }

    private ObservableValue<Integer> getSubsetSize(TableColumn.CellDataFeatures<ByNameAndDateFilter, Integer> cellFeature) {
        if (cellFeature.getValue() == null || session == null || session.getDataset() == null) {
            return new SimpleObjectProperty<>(null);
        }
        // Each cell binds to the size of a new FilteredList that applies the row's filter to
        // dataset, so the number follows every change to dataset. The raw cast adapts the numeric
        // size binding to the column's Integer type.
        return (ObservableValue) Bindings.size(dataset.filtered(cellFeature.getValue()));
    }

    private void datasetChanged(ListChangeListener.Change<? extends Statement> c) {
        // An update re-derives rows from the updated range, since an edited statement may now
        // belong to another pair. Other changes drop obsolete rows only when something was
        // removed, then add rows for the added statements; that added list is empty for a
        // permutation.
        while (c.next()) {
            if (c.wasUpdated()) {
                removeObsolete();
                addFilters(c.getList().subList(c.getFrom(), c.getTo()));
            } else {
                if (c.wasRemoved()) {
                    removeObsolete();
                }
                addFilters(c.getAddedSubList());
            }
        }
    }

    /**
     * Remove filters that no longer applies to any statement.
     */
    private void removeObsolete() {
        final Iterator<ByNameAndDateFilter> it = getItems().iterator();
        ByNameAndDateFilter current;
        while (it.hasNext()) {
            current = it.next();
            // The selected row is kept even when its count is zero, so the selection is not
            // removed from under the user.
            if (current.equals(getSelectionModel().getSelectedItem())) continue;
            final Integer nb = nbColumn.getCellData(current);
            // A null count or zero means the row no longer matches any statement in dataset.
            if (nb != null && nb != 0) continue;

            it.remove();
        }
    }

    private void addFilters(final List<? extends Statement> dataset) {
        if (dataset == null || dataset.isEmpty()) return;

        // The set merges statements that share a pair; for example, three statements at one point
        // on two dates give two filters. Removing the existing rows relies on ByNameAndDateFilter
        // equality, so no pair is listed twice. New rows are added in set iteration order, not in
        // dataset order.
        HashSet<ByNameAndDateFilter> set = new HashSet<>();
        for (Statement st: dataset) {
            // We will filter only on TrackingPoint and Date property.
            set.add(new ByNameAndDateFilter(st.getTrackingPoint(), st.getDate()));
        }
        synchronized (FXTrackingPointTable.this) {
            set.removeAll(getItems());
            getItems().addAll(set);
        }
    }

    /**
     * Create a cell displaying a date into table column (instead of nothing for null date).
     */
    private static TableCell<ByNameAndDateFilter,LocalDate> createDateCell(TableColumn<ByNameAndDateFilter, LocalDate> column) {
        return new TableCell<ByNameAndDateFilter, LocalDate>() {
            @Override
            protected void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells show no text and a null date shows " - "; any other date uses
                // LocalDate's ISO form, yyyy-MM-dd.
                if (empty) {
                    setText(null);
                } else if (item == null) {
                    setText(" - ");
                } else {
                    setText(item.toString());
                }
            };
        };
    }

    /**
     * Gives the tracking point table to the pedology protocol, whose counts are horizons.
     */
    @Component
    public static class Spi implements FilterTableSpi {

        @Autowired
        Session session;

        /**
         * Injects the protocol bean registered under P01.NAME, which getProtocol reports.
         */
        @Autowired
        @Qualifier(P01.NAME)
        Protocol protocol;

        @Override
        public Protocol getProtocol() {
            return protocol;
        }

        @Override
        public FilterTable<Predicate> createEmptyTable() {
            // Builds a new table for the injected session on each call; the raw cast adapts it to
            // the FilterTable<Predicate> return type.
            return (FilterTable) new FXTrackingPointTable(session);
        }
    }
}
