/*
 * Keeps, for one process context, the data and taxonomic reference tables that protocol
 * computations read. The data is a date-sorted copy of the context's items, and each table is a
 * map filled on its first lookup and kept afterwards. Each table comes from reference objects that
 * RelationResolver returns for the @RefersTo annotation on the public method serving it. Callers
 * get instances through getOrCreate, which caches one operator per context. A change to the source
 * items or to the filter evicts it, so the next getOrCreate builds a fresh one, while an operator
 * a caller already holds keeps the data it loaded.
 */
package fr.valdetia.rhomeo.protocol;

import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;
import fr.valdetia.rhomeo.core.data.reference.OdonataDepartmentReference;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReference;
import fr.valdetia.rhomeo.core.data.reference.Taxref;
import fr.valdetia.rhomeo.core.util.RelationResolver;

import java.beans.IntrospectionException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;

import org.apache.sis.util.ArgumentChecks;

/**
 *
 * @param <T> Type of statement data.
 */
public class TaxonOperator<T extends Statement> {
    
    /**
     * Weak keys let a cached operator be dropped once its context is no longer referenced
     * elsewhere. The operator, which holds its context, is itself held weakly, so that it does not
     * keep its key. getOrCreate synchronizes on this map.
     */
    protected static final WeakHashMap<ProcessContext, WeakReference<TaxonOperator>> CACHED_OPERATORS = new WeakHashMap<>(2);
    
    /**
     * Source of the data for getProcessData, and the key under which this operator is cached.
     */
    protected final ProcessContext processContext;
    
    /**
     * Null until the first getProcessData call, then reused by every later call.
     */
    private List<T> processData;
    
    /**
     * Each of these maps is null until its first lookup and is never rebuilt afterwards.
     */
    protected Map<Integer, Taxref> cdNomTaxrefMapping;
    protected Map<Integer, Integer> cdNomCdRefMapping;

    /**
     * Department id mapped to the cd_ref values listed for it.
     */
    protected Map<String, Set<Integer>> odonataByCounty;
    protected Map<Integer, FloreBassinReference> floreRefByCdNom;
    /**
     * Keyed by cd_ref, not cd_nom.
     */
    protected Map<Integer, OrthopteraIndicatorReference> orthoRefByCdRef;

    /** Evicts this operator; the observed dataset and filter hold it weakly, this operator strongly. */
    private InvalidationListener evictListener;
    /**
     * The same wrapper instance is added to and removed from both observables, so it must be kept
     * rather than recreated.
     */
    private WeakInvalidationListener weakEvictListener;
    
    protected TaxonOperator(final ProcessContext processContext) {
        // Rejecting null here lets every method use the context without checking it.
        ArgumentChecks.ensureNonNull("Process context", processContext);
        this.processContext = processContext;
    }

    public ProcessContext getProcessContext() {
        return processContext;
    }
    
    public synchronized List<T> getProcessData() throws Exception {
    	if (processData==null){
    		// The items are copied so that sorting does not reorder the context's own list.
    		processData = new ArrayList<>(processContext.getData().getItems());
 
    		// Sorts in ascending date order, so items dated 2015 and 2013 come out as 2013 then
    		// 2015; every item needs a non-null date, or compareTo fails.
    		processData.sort((o1, o2)-> o1.getDate().compareTo(o2.getDate()));
    	}
        return processData;
    }
    
    @RefersTo(type = Taxref.class, property = "cd_nom")
    public synchronized Taxref getTaxref(int cdNom) throws ReflectiveOperationException, IntrospectionException {
        if (cdNomTaxrefMapping == null) {
            // Reads this method's own annotation by reflection, so renaming the method or changing
            // its parameter makes getMethod throw NoSuchMethodException.
            final RefersTo reference = TaxonOperator.class.getMethod("getTaxref", int.class).getAnnotation(RefersTo.class);
            final Set<Taxref> refs = Session.getInstance().getBean(RelationResolver.class).getTargetObjects(reference);
            this.cdNomTaxrefMapping = new HashMap<>(refs.size());
            for (final Taxref ref : refs) {
                // If two references share a cd_nom, the later one replaces the earlier one.
                cdNomTaxrefMapping.put(ref.getCd_nom(), ref);
            }
        }
        return cdNomTaxrefMapping.get(cdNom);
    }
    
    @RefersTo(type = Taxref.class, property = "cd_ref")
    public synchronized Integer getCdRef(int cdNom) throws ReflectiveOperationException, IntrospectionException {
        if (cdNomCdRefMapping == null) {
            final RefersTo reference = TaxonOperator.class.getMethod("getCdRef", int.class).getAnnotation(RefersTo.class);
            final Set<Taxref> refs = Session.getInstance().getBean(RelationResolver.class).getTargetObjects(reference);
            this.cdNomCdRefMapping = new HashMap<>(refs.size());
            for (final Taxref ref : refs) {
                cdNomCdRefMapping.put(ref.getCd_nom(), ref.getCd_ref());
            }
        }
        // Returns null for an unknown cd_nom, so unboxing the result without a check would fail.
        return cdNomCdRefMapping.get(cdNom);
    }
    
    @RefersTo(type = FloreBassinReference.class, property = "cd_nom")
    public synchronized FloreBassinReference getFloreReference(int cdNom) throws ReflectiveOperationException, IntrospectionException {
        if (floreRefByCdNom == null) {
            final RefersTo reference = TaxonOperator.class.getMethod("getFloreReference", int.class).getAnnotation(RefersTo.class);
            final Set<FloreBassinReference> refs = Session.getInstance().getBean(RelationResolver.class).getTargetObjects(reference);
            this.floreRefByCdNom = new HashMap<>(refs.size());
            for (final FloreBassinReference ref : refs) {
                floreRefByCdNom.put(ref.getCd_nom(), ref);
            }
        }
        // Returns null when no flora reference has this cd_nom.
        return floreRefByCdNom.get(cdNom);
    }
    
    /**
     * The reference taxa (cd_ref) that the odonata distribution lists for a department, loaded once
     * from the version selected in the context.
     */
    @RefersTo(type = OdonataDepartmentReference.class, property = "id_dept")
    public synchronized Set<Integer> getOdonataByCounty(final String county) throws ReflectiveOperationException, IntrospectionException {
        if (odonataByCounty == null) {
            final RefersTo reference = TaxonOperator.class.getMethod("getOdonataByCounty", String.class).getAnnotation(RefersTo.class);
            final Set<OdonataDepartmentReference> refs = Session.getInstance().getBean(RelationResolver.class).getTargetObjects(reference);
            // No initial size is given because the number of departments is only known after
            // grouping.
            this.odonataByCounty = new HashMap<>();
            for (final OdonataDepartmentReference ref : refs) {
                // Groups rows by department; rows (38, 100), (38, 200) and (73, 100) give 38 →
                // {100, 200} and 73 → {100}.
                odonataByCounty.computeIfAbsent(ref.getId_dept(), c -> new HashSet<>()).add(ref.getCd_ref());
            }
        }
        // An unknown department gives an empty immutable set, never null.
        return odonataByCounty.getOrDefault(county, Collections.emptySet());
    }

    /**
     * Entries are keyed by cd_ref. The annotation comes from
     * getOrthopteraReference, so that method's name and signature must stay fixed.
     */
    private synchronized Map<Integer, OrthopteraIndicatorReference> getOrthopteraByCdRef() throws ReflectiveOperationException, IntrospectionException {
        if (orthoRefByCdRef == null) {
            final RefersTo reference = TaxonOperator.class.getMethod("getOrthopteraReference", int.class).getAnnotation(RefersTo.class);
            final Set<OrthopteraIndicatorReference> refs = Session.getInstance().getBean(RelationResolver.class).getTargetObjects(reference);
            this.orthoRefByCdRef = new HashMap<>(refs.size());
            for (final OrthopteraIndicatorReference ref : refs) {
                // A duplicate cd_ref keeps the last reference read.
                orthoRefByCdRef.put(ref.getCd_ref(), ref);
            }
        }
        return orthoRefByCdRef;
    }
    
    @RefersTo(type = OrthopteraIndicatorReference.class, property = "cd_ref")
    public synchronized OrthopteraIndicatorReference getOrthopteraReference(final int cdRef) throws ReflectiveOperationException, IntrospectionException {
        // The key must be a cd_ref, such as one returned by getCdRef, not a cd_nom.
        return getOrthopteraByCdRef().get(cdRef);
    }
    
    public Stream<OrthopteraIndicatorReference> getOrthopteraReferences() throws ReflectiveOperationException, IntrospectionException {
        // The stream reads the loaded map directly, and that map is not modified after it is
        // filled.
        return getOrthopteraByCdRef().values().stream();
    }
    
    /**
     * At most one operator exists per context. The lookup and the creation run under the map
     * lock, so concurrent callers get the same instance.
     */
    public static TaxonOperator getOrCreate(final ProcessContext ctx) {
        TaxonOperator operator;
        synchronized (CACHED_OPERATORS) {
            final WeakReference<TaxonOperator> cached = CACHED_OPERATORS.get(ctx);
            // A missing entry and a cleared weak reference are both treated as no operator.
            operator = cached == null ? null : cached.get();
            if (operator == null) {
                // The operator is assigned inside the put call, so the returned instance is the
                // one that was cached.
                CACHED_OPERATORS.put(ctx, new WeakReference<>(operator = createOperator(ctx)));
            }
        }
        return operator;
    }
    
    /**
     * The listener evicts the cached operator when the source items or the filter change, and
     * removes itself. The next getOrCreate then builds a new operator, which reloads its data and
     * references.
     */
    private static TaxonOperator createOperator(final ProcessContext ctx) {
        // The cached instance is kept only weakly, so it lives as long as some caller holds it.
        final TaxonOperator operator = new TaxonOperator(ctx);
        
        // Invalidation of either observable runs this once, and it unregisters from both so that
        // it does not fire again.
        operator.evictListener = (obs)->{
            ctx.getSourceDataset().getItems().removeListener(operator.weakEvictListener);
            ctx.filterProperty().removeListener(operator.weakEvictListener);
            synchronized (CACHED_OPERATORS) {
                // Takes the same lock as getOrCreate, so eviction never interleaves with a lookup
                // or a creation.
                CACHED_OPERATORS.remove(ctx);
            }
        };
        // The strong listener is stored on the operator, so the observables' weak references keep
        // it only while the operator is reachable.
        operator.weakEvictListener = new WeakInvalidationListener(operator.evictListener);
        
        // Registration comes last, once both listener fields are set and removal in the listener
        // can find the wrapper.
        ctx.getSourceDataset().getItems().addListener(operator.weakEvictListener);
        ctx.filterProperty().addListener(operator.weakEvictListener);
        
        return operator;
    }
    
}
