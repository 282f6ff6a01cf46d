/*
 * Holds the inputs of one processing run: a fixed source dataset and data context, plus an
 * observable set of chosen indicators and an observable statement filter that the UI can bind to.
 * Filtered data is never stored, and each call to getData rebuilds it from the source with the
 * current filter.
 */
package fr.valdetia.rhomeo.api.process;

import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.data.TrackingPoint;

import java.util.Collection;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * What a processing works on: the dataset, the data context, the chosen indicators and a filter
 * on the statements.
 */
public class ProcessContext {

    private final Dataset source;
    private final DataContext dataCtx;
    private final ObservableSet<Indicator> indicators = FXCollections.observableSet();
    private final ObjectProperty<Predicate> filter = new SimpleObjectProperty<>();

    public ProcessContext(final Dataset source, final DataContext dataCtx) {
        this.source = source;
        this.dataCtx = dataCtx;
    }

    public Dataset getSourceDataset() {
        return source;
    }

    /**
     * @return A new dataset holding the statements of the source accepted by the filter, or all of
     * them when there is no filter.
     */
    public Dataset getData() {
        // The raw predicate is read as a statement filter; when one is set, every item is cast to
        // Statement, so an item of another type throws ClassCastException.
        final Predicate<Statement> f = filter.get();
        // The copy keeps the source's protocol, so the filtered dataset stays tied to the same
        // protocol.
        final Dataset result = new Dataset(source.getProtocol());
        for (Object o : source.getItems()) {
            if (f == null || f.test((Statement) o)) {
                result.getItems().add(o);
            }
        }
        return result;
    }

    public DataContext getDataCtx() {
        return dataCtx;
    }

    public ObservableSet<Indicator> getIndicators() {
        return indicators;
    }

    /**
     * @return The tracking points of the filtered statements.
     */
    public Collection<TrackingPoint> getTrackingPoints() {
        // Refilters every statement at each call, so the points follow the current filter but
        // repeated calls repeat the work.
        return getData().getTrackingPoints();
    }

    public Predicate getFilter() {
        return filter.get();
    }

    public void setFilter(final Predicate filter) {
        this.filter.set(filter);
    }

    public ObjectProperty<Predicate> filterProperty() {
        return filter;
    }
}
