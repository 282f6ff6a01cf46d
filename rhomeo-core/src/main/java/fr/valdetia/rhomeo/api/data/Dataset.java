package fr.valdetia.rhomeo.api.data;

import fr.valdetia.rhomeo.core.RhomeoCore;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;

import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.util.Callback;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.sis.util.ArgumentChecks;

/**
 * A dataset corresponds to the content of a declaratif coming from a Protocol. It is a simple 
 * container of all the statements of that protocol. In order to facilitate the data exploitation
 * later, it aggregates all the statements by tracking point.<br/>
 * Statements are stored in a {@code ObservableList}, in order to make easier manipulations and
 * operations over them. But, since they are referenced by a mix of name and date, the
 * {@code equals} property of them can be unreliable. To deal with
 * that, a low level view of all the points present in the dataset is kept in a parallel, private,
 * {@code ObservableSet} collection, which is mirrored in the list of tracking points
 * given to the user.<br/>
 * Though, the two collections are linked by listeners, so any alteration in the low level collection
 * will be replicated to the high level.
 * After that, subsets of statements can be obtained for a specific tracking point.
 * @param <T> The type of statements this dataset stores.
 */
public class Dataset<T extends Statement> {

    /**
     * Protocol whose tracking point factory defines how a statement's name and date map to a
     * point.
     */
    private final Protocol protocol;
    /**
     * Created lazily in getTrackingPoints(). Until then it is null, and no listener that writes to
     * it is registered.
     */
    private ObservableSet<TrackingPoint> internalPoints;
    /**
     * List copy of internalPoints. SetToListListener keeps it in step with every set change.
     */
    private ObservableList<TrackingPoint> points;
    private final ObservableList<T> items;
    private final ChangeListener<LocalDate> dateListener;
    private final ChangeListener<String> nameListener;
    private final TrackingPointListener tPointListener;
    private SetToListListener mirroring;
    
    /**
     * Create a new {@code Dataset} of a specific type of statements.
     * @param target The protocol of the statements to store.
     */
    public Dataset(Protocol target) {
        ArgumentChecks.ensureNonNull("Target protocol", target);
        protocol = target;
        // When the statement type exposes Observable getters, the list also fires update changes
        // whenever one of those values changes.
        Callback<T, Observable[]> extractor = createCallback();
        if (extractor == null)
            items = FXCollections.observableArrayList();
        else
            items = FXCollections.observableArrayList(extractor);
        // Fires after the date has changed, so the statement already carries newDate. The old
        // point is dropped only when no other statement still falls in that name and year. Adding
        // an existing point is a no-op on the set.
        dateListener = (obs, oldDate, newDate) -> {
            if (obs instanceof Property) {
                Object bean = ((Property) obs).getBean();
                if (bean instanceof Statement) {
                    final String name = ((Statement) bean).getTrackingPoint();
                    if (name != null) {
                        if (oldDate != null) {
                            final TrackingPoint p = protocol.createTrackingPoint(name, oldDate);
                            // The moved statement no longer matches the old point, so an empty
                            // subset means it was the last one there.
                            if (getSubSet(p).isEmpty()) {
                                internalPoints.remove(p);
                            }
                        }
                        if (newDate != null)
                            internalPoints.add(protocol.createTrackingPoint(name, newDate));
                    }
                }
            }
        };
        // Same bookkeeping as dateListener, keyed on the name while the statement's date stays
        // fixed.
        nameListener = (obs, oldName, newName) -> {
            if (obs instanceof Property) {
                Object bean = ((Property) obs).getBean();
                if (bean instanceof Statement) {
                    final LocalDate date = ((Statement) bean).getDate();
                    if (date != null) {
                        if (oldName != null) {
                            final TrackingPoint p = protocol.createTrackingPoint(oldName, date);
                            if (getSubSet(p).isEmpty()) {
                                internalPoints.remove(p);
                            }
                        }
                        if (newName != null)
                            internalPoints.add(protocol.createTrackingPoint(newName, date));
                    }
                }
            }
        };
        tPointListener = new TrackingPointListener();
    }

    /**
     * High level view on statements of the dataset. Be aware that, since each {@code Statement} 
     * states on a single record within a {@code TrackingPoint}, so multiple {@code Statement} 
     * instances can share the same names, date and remarks, but for the identifier of the record.
     * @see #getTrackingPoints() 
     * @see #getSubSet(TrackingPoint...) 
     * @return The modifiable collection of all {@code Statement}.
     */
    @NotNull
    @Valid
    public synchronized ObservableList<T> getItems() {
        // Live list. Edits keep the tracking points up to date only once getTrackingPoints() has
        // built them and registered the listeners.
        return items;
    }

    /**
     * Retreive the protocol associated to the data stored in this {@code Dataset} instance.
     * 
     * @return A {@code Protocol} instance to identify the nature of data in this container.
     */
    @Valid
    public Protocol getProtocol() {
        return protocol;
    }
    
    /**
     * Create a function to analyze a statement and discover {@code Observable} extractors in order
     * to register listeners on them.
     * 
     * @return A {@code Callback} returning a group of {@code Observable} used to listen changes
     * in a specific statement, or null if no extractor has been found.
     */
    private Callback<T, Observable[]> createCallback() {
        final ArrayList<Method> extractors = new ArrayList<>();
        try {
            // Stopping at Object excludes methods inherited from Object, such as getClass().
            final BeanInfo info = Introspector.getBeanInfo(protocol.getDataType(), Object.class);
            final MethodDescriptor[] descs = info.getMethodDescriptors();
            for (MethodDescriptor desc : descs) {
                Method method = desc.getMethod();
                // Keeps no-argument methods returning an Observable, for example dateProperty() or
                // remarksProperty().
                if (method.getParameterCount() < 1 && Observable.class.isAssignableFrom(method.getReturnType())) {
                    // Allows invoke() to work even when the statement class itself is not public.
                    method.setAccessible(true);
                    extractors.add(method);
                }
            }
        } catch (Exception ex) {
            // On failure the list falls back to one without an extractor if nothing was found, so
            // the dataset still works without update events.
            RhomeoCore.LOGGER.log(Level.WARNING, "Cannot analyze datatype for protocol ".concat(protocol.getName()), ex);
        }
        if (extractors.isEmpty())
            return null;
        else {
            return (T input) -> {
                final ArrayList<Object> result = new ArrayList<>(extractors.size());
                for (int i = 0; i < extractors.size(); i++) {
                    try {
                        // A getter that throws is logged and skipped, so the returned array can be
                        // shorter than the list of extractors.
                        result.add((Observable) extractors.get(i).invoke(input));
                    } catch (ReflectiveOperationException ex) {
                        RhomeoCore.LOGGER.log(Level.WARNING, "Cannot extract a property !", ex);
                    }
                }
                return result.toArray(new Observable[result.size()]);
            };
        }
    }

    /**
     * Low level view on statements of the dataset, by grouping similar statement records. 
     * Consequently, the total size of this {@code List} will not match the number of {@code Statement} 
     * instances in this {@code Dataset}.
     * @see #getItems() 
     * @see #getSubSet(TrackingPoint...) 
     * 
     * @return An unmodifiable view of all present {@code TrackingPoint} instances, either grouped 
     * by tracking point name or by year of observation.
     */
    @NotNull
    public synchronized ObservableList<TrackingPoint> getTrackingPoints() {
        // Built on first call only. Later changes reach the points through listeners, not through
        // a rebuild.
        if (points == null) {
            final HashSet<TrackingPoint> tmpSet = new HashSet<>();
            if (items != null) {
                for (Statement statement : items) {
                    final String name = statement.getTrackingPoint();
                    final LocalDate date = statement.getDate();
                    // Statements with no name or no date belong to no point and are left out.
                    if (name != null && statement.getDate() != null) {
                        final TrackingPoint p = protocol.createTrackingPoint(name, date);
                        p.setRemarks(statement.getRemarks());
                        tmpSet.add(p);
                    }
                }
            }
            // internalPoints is the source of truth, and points is a separate copy kept in step by
            // the mirroring listener.
            internalPoints = FXCollections.synchronizedObservableSet(FXCollections.observableSet(tmpSet));
            points = FXCollections.observableArrayList(tmpSet);
            // Clearing first ensures no listener is registered twice on the same item or list.
            removeListeners();
            addListeners();
        }
        // Read-only so callers cannot make points diverge from internalPoints.
        return FXCollections.unmodifiableObservableList(points);
    }
    
    /**
     * Get all statements belonging to the specified tracking points. The tracking points are
     * identified by their name and year, so this method will return the
     * whole subset related to a given tracking point.<br/>
     * The returned list is a view, so it will be updated when the dataset internal 
     * value change.
     * 
     * @param filter The tracking points for which we want to obtain all statements. All the statements 
     * that have the same name and year than one of these tracking points will be included 
     * in the returned subset. If this parameter is null or empty, this method will return all the 
     * statements that have no tracking point name or no date.
     * 
     * @return A filtered view of the subset of statements requested.
     */    
    @NotNull
    public synchronized ObservableList<T> getSubSet(final TrackingPoint... filter) {
        // A lone null argument is treated like no filter, so it selects statements without a name
        // or date.
        return getSubSet(filter != null && (filter.length != 1 || filter[0] != null) ? Arrays.asList(filter): null);
    }
    
    /**
     * Get all statements belonging to the specified tracking points. The tracking points are
     * identified by their name and year, so this method will return the
     * whole subset related to a given tracking point.<br/>
     * The returned list is a view, so it will be updated when the dataset internal 
     * value change.
     * 
     * @param filter The tracking points for which we want to obtain all statements. All the statements 
     * that have the same name and year than one of these tracking points will be included 
     * in the returned subset. If this parameter is null or empty, this method will return all the 
     * statements that have no tracking point name or no date.
     * 
     * @return A filtered view of the subset of statements requested.
     */
    public synchronized ObservableList<T> getSubSet(Collection<TrackingPoint> filter) {
        final Predicate<T> predicate;
        // No filter selects the orphan statements that getTrackingPoints() leaves out.
        if (filter == null || filter.isEmpty()) {
            predicate = input -> input.getTrackingPoint() == null || input.getDate() == null;
        } else if (filter.size() == 1) {
            final TrackingPoint tp = filter.iterator().next();
            final String filterName = tp.getName();
            // isAfter and isBefore are exclusive, so each bound moves out by one day. For a year
            // from 2015-01-01 to 2015-12-31 the test runs against 2014-12-31 and 2016-01-01, which
            // keeps both end days.
            final LocalDate filterStart = tp.getYearStart().minusDays(1);
            final LocalDate filterEnd = tp.getYearEnd().plusDays(1);
            predicate = input -> filterName.equals(input.getTrackingPoint()) && input.getDate() != null
                    && input.getDate().isAfter(filterStart) && input.getDate().isBefore(filterEnd);
        } else {
            // Duplicate points would otherwise add the same range twice.
            if (!(filter instanceof Set)) {
                filter = new HashSet<>(filter);
            }
            // Ranges are grouped by name, so each statement needs one map lookup. One name can
            // carry several years.
            final HashMap<String, List<LocalDate[]>> filters = new HashMap<>(filter.size());
            for (TrackingPoint tp : filter) {
                filters.computeIfAbsent(tp.getName(), key -> new ArrayList<>())
                        .add(new LocalDate[] {tp.getYearStart().minusDays(1),
                                tp.getYearEnd().plusDays(1)});
            }
            predicate = input -> {
                if (input.getTrackingPoint() == null || input.getDate() == null)
                    return false;
                else {
                    final List<LocalDate[]> dates = filters.get(input.getTrackingPoint());
                    if (dates == null)
                        return false;
                    for (LocalDate[] range : dates) {
                        if (input.getDate().isAfter(range[0]) && input.getDate().isBefore(range[1]))
                            return true;
                    }
                    return false;
                }
            };
        }
        // Filtered view over the live list. It follows later additions, removals and, through the
        // extractor, value changes.
        return getItems().filtered(predicate);
    }
    
    /**
     * Remove entirely all statement records for the given tracking point identifiers.
     * @param points The tracking points whose statements must be removed.
     * @return True if at least one statement has been removed.
     */
    public boolean deletePoints(final Collection<TrackingPoint> points) {
        // Snapshot so later changes to the passed collection do not affect the scan.
        final ArrayList<TrackingPoint> defCopy = new ArrayList<>(points);
        return items.removeIf((T item) -> {
            for (TrackingPoint tp : defCopy) {
                if (tp.getName().equals(item.getTrackingPoint())) {
                    // Bounds are inclusive here, matching getSubSet. A statement without a date is
                    // never removed.
                    if (item.getDate() != null && (item.getDate().isEqual(tp.getYearStart()) ||
                            item.getDate().isAfter(tp.getYearStart())) &&
                            (item.getDate().isEqual(tp.getYearEnd()) || item.getDate().isBefore(tp.getYearEnd())))
                        return true;
                }
            }
            return false;
        });
    }
    
    /**
     * Listeners on tracking point list may have been created prior to modification of the statements
     * list, and could not be adapted. So this special method is here to remove all listeners at
     * all deep level in the dataset. It covers dates and tracking point names of statements.
     */
    private void removeListeners() {
        // mirroring is null before the first build, so there is nothing to detach then.
        if (mirroring != null && internalPoints != null) {
            internalPoints.removeListener(mirroring);
        }
        if (items != null) {
            items.removeListener(tPointListener);
            items.forEach(item -> {
                item.dateProperty().removeListener(dateListener);
                item.trackingPointProperty().removeListener(nameListener);
            });
        }  
    }
    
    /**
     * Listeners on tracking point list may have been created prior to modification of the statements
     * list, and could not be adapted. So this special method is here to recreate all listeners at
     * all deep level in the dataset. It covers dates and tracking point names of statements.
     */
    private void addListeners() {
        // Listeners are attached only after the points have been built, because they write into
        // internalPoints.
        if (items != null && points != null) {
            mirroring = new SetToListListener(points);
            internalPoints.addListener(mirroring);
            items.forEach(item -> {
                item.dateProperty().addListener(dateListener);
                item.trackingPointProperty().addListener(nameListener);
            });
            // The list listener attaches and detaches the per-item listeners for statements added
            // or removed later.
            items.addListener(tPointListener);
        }
    }

    /**
     * Search if the given {@code Statement} is recognized as a {@code TrackingPoint} in this 
     * {@code Dataset} instance.
     * @param data A statement to be searched.
     * @return An empty {@code Optional} if the statement is invalid for this protocol 
     * @see #findPoint(java.lang.String, java.time.LocalDate) 
     */
    public Optional<TrackingPoint> findPoint(Statement data) {
        if (data == null)
            return Optional.empty();
        // Missing name or date gives an empty result through the checks below.
        return findPoint(data.getTrackingPoint(), data.getDate());
    }

    /**
     * Search if the given values match an existent {@code TrackingPoint} in this {@code Dataset} 
     * instance.
     * @param name
     * @param date
     * @return 
     */
    public Optional<TrackingPoint> findPoint(String name, LocalDate date) {
        // The name is trimmed before comparison. A blank name, a missing date or an empty dataset
        // yields no match.
        if (!items.isEmpty() && date != null && name != null && !(name = name.trim()).isEmpty()) {
            // Triggers the lazy build of the tracking points if it has not happened yet.
            ObservableList<TrackingPoint> tps = getTrackingPoints();
            if (!tps.isEmpty()) {
                for (TrackingPoint tp : tps) {
                    if (tp.getName().equals(name) && (date.isAfter(tp.getYearStart()) || date.isEqual(tp.getYearStart()))
                            && (date.isBefore(tp.getYearEnd()) || date.isEqual(tp.getYearEnd()))) {
                        return Optional.of(tp);
                    }
                }
            }
        }
        return Optional.empty();
    }
    
    /**
     * Regroup all the statements in the dataset under the {@code TrackingPoint} with which they 
     * are linked.
     * @return 
     */
    public synchronized Map<TrackingPoint, List<T>> groupByPoint() {
        // Points are ordered by name, then year, with nulls last. This mirrors ORDER_BY_POINT, so
        // both sequences can be walked in step.
        final List<TrackingPoint> trackingPoints = getTrackingPoints().sorted((o1, o2) -> {
            if (o1 == null)
                return o2 == null? 0 : 1;
            else if (o2 == null)
                return -1;
            else {
                final int nameOrder = o1.getName().compareTo(o2.getName());
                if (nameOrder != 0) return nameOrder;
                
                return o1.getYear() - o2.getYear();
                
            }
        });
        
        final Map<TrackingPoint, List<T>> statements = new HashMap<>();
        // Statements are sorted by name, then date, with unnamed or undated ones last.
        final SortedList<T> sortedSet = getItems().sorted((Comparator<T>) ORDER_BY_POINT);
        
        final Iterator<TrackingPoint> tit = trackingPoints.iterator();
        final Iterator<T> sit = sortedSet.iterator();
        // With no tracking points the map stays empty.
        if (tit.hasNext()) {
            TrackingPoint tp = tit.next();
            Predicate predicate = new BelongsToTrackingPoint(tp);
            ArrayList<T> ptList = new ArrayList(); 
            statements.put(tp, ptList);
            while (sit.hasNext()) {
                final T st = sit.next();
                // On the first statement outside the current point, the walk moves to the next
                // point, which takes this statement only if it belongs there: a named but undated
                // statement belongs to no point.
                if (!predicate.test(st)) {
                    if (tit.hasNext()) {
                        tp = tit.next();
                        predicate = new BelongsToTrackingPoint(tp);
                        ptList = new ArrayList<>();
                        statements.put(tp, ptList);
                    } else {
                        // Once points run out, the remaining statements, including those with no
                        // name or date, are left out of the map.
                        break;
                    }
                }
                if (predicate.test(st)) {
                    ptList.add(st);
                }
            }
        }
        return statements;
    }
    
    // Sorts by tracking point name then date, null values last.
    private static Comparator<? extends Statement> ORDER_BY_POINT = (s1, s2) -> {
        String t1 = s1.getTrackingPoint();
        String t2 = s2.getTrackingPoint();
        final int comp;
        // Reference comparison covers both-null. Equal but distinct strings still reach compareTo
        // and give 0.
        if (t1 != t2) {
            if (t1 == null)
                comp = 1;
            else if (t2 == null)
                comp = -1;
            else comp = t1.compareTo(t2);
        } else 
            comp = 0;
        if (comp != 0) return comp;
        
        LocalDate d1 = s1.getDate();
        LocalDate d2 = s2.getDate();
        if (d1 != d2) {
            if (d1 == null)
                return 1;
            else if (d2 == null)
                return -1;
            else return d1.compareTo(d2);
        }
        return 0;
    };

    /**
     * Inclusive year bounds. A statement with no date or no name never belongs to a point.
     */
    public static boolean belongToPoint(final TrackingPoint point, final Statement statement) {
        LocalDate date = statement.getDate();
        if (date != null && statement.getTrackingPoint() != null) {
            return (point.getName().equals(statement.getTrackingPoint())
                    && (date.isAfter(point.getYearStart()) || date.isEqual(point.getYearStart()))
                    && (date.isBefore(point.getYearEnd()) || date.isEqual(point.getYearEnd())));
        }
        return false;
    }
    
    /**
     * Tests if a specific statement belongs to a tracking point.
     */
    private static class BelongsToTrackingPoint implements Predicate<Statement> {

        final String name;
        final LocalDate filterStart;
        final LocalDate filterEnd;
        
        /**
         * Bounds are widened by one day because the test below uses exclusive comparisons, as in
         * getSubSet.
         */
        private BelongsToTrackingPoint(TrackingPoint tp) {
            this.name = tp.getName();
            filterStart = tp.getYearStart().minusDays(1);
            filterEnd = tp.getYearEnd().plusDays(1);
        }
        
        @Override
        public boolean test(Statement t) {
            return name.equals(t.getTrackingPoint()) && t.getDate() != null && t.getDate().isAfter(filterStart) && t.getDate().isBefore(filterEnd);
        }
    }
    
    /**
     * Keep tracks of creation, alteration and deletion of statements within a {@code Dataset} 
     * instance, in order to keep trace of relevant points for generation of {@code Statement} 
     * collection of reduced tracking points.
     */
    private class TrackingPointListener implements ListChangeListener<Statement> {
        
        /**
         * Changes are collected across all sub-changes first, then applied to the set once.
         */
        @Override
        public void onChanged(ListChangeListener.Change<? extends Statement> c) {
            final HashSet<TrackingPoint> toRemove = new HashSet<>();
            final HashSet<TrackingPoint> toAdd = new HashSet<>();
            while (c.next()) {
                if (c.wasRemoved()) {
                    for (Statement remitem : c.getRemoved()) {
                        // Detached statements stop updating the points if they are edited after
                        // removal.
                        remitem.dateProperty().removeListener(dateListener);
                        remitem.trackingPointProperty().removeListener(nameListener);
                        final TrackingPoint point = createTrackingPoint(remitem);
                        if (point != null)
                            toRemove.add(point);
                    }
                }
                if (c.wasAdded()) {
                    for (Statement additem : c.getAddedSubList()) {
                        additem.dateProperty().addListener(dateListener);
                        additem.trackingPointProperty().addListener(nameListener);
                        final TrackingPoint point = createTrackingPoint(additem);
                        if (point != null) {
                            // A point removed and re-added within the same change, such as a
                            // replacement, is kept.
                            toRemove.remove(point);
                            toAdd.add(point);
                        }
                    }
                }
            }
            Iterator<TrackingPoint> it = toRemove.iterator();
            while (it.hasNext()) {
                TrackingPoint point = it.next();
                // A point survives when any remaining statement still falls in it.
                if (!getSubSet(point).isEmpty()) {
                    it.remove();
                }
            }
            // Removals are applied before additions, so a point in both sets ends up present.
            internalPoints.removeAll(toRemove);
            internalPoints.addAll(toAdd);
        }
        
        private TrackingPoint createTrackingPoint(final Statement statement) {
            final String name  = statement.getTrackingPoint();
            final LocalDate date = statement.getDate();
            if (name != null && date != null) {
                final TrackingPoint p = protocol.createTrackingPoint(name, date);
                p.setRemarks(statement.getRemarks());
                return p;
            }
            return null;
        }
    }
    
    /**
     * Copies each set change into the list. A set add of an existing element fires no change, so
     * the list never gets duplicates.
     */
    private class SetToListListener implements SetChangeListener<TrackingPoint> {

        private final List destination;

        public SetToListListener(List destination) {
            this.destination = destination;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onChanged(SetChangeListener.Change<? extends TrackingPoint> c) {
            if (c.wasRemoved()) {
                destination.remove(c.getElementRemoved());
            }
            else if (c.wasAdded()) {
                destination.add(c.getElementAdded());
            }
        }

    }
    
}
