/*
 * Computes flora indices from the flora statements of the tracking points in the process context.
 * For each tracking point it takes a weighted mean of the species' humidity or nutrient values,
 * weighted by each species' best abundance overlap, and memoizes it per point. The byYear flag
 * then chooses between one index per tracking point and one per year built from the median of that
 * year's point values, while the value type chooses between the engorgement and the fertility
 * index families. Species outside the basin flora reference, aquatic statements and points with no
 * usable species are left out.
 */
package fr.valdetia.rhomeo.protocol.p02;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.data.TrackingPointValue;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReferenceDescription;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreEngorgement;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreEngorgementPoint;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreFertile;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreFertilePoint;
import fr.valdetia.rhomeo.protocol.p02.list.AbundanceFlore;
import fr.valdetia.rhomeo.protocol.p02.list.PhysionomyFlore;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.sis.util.collection.Cache;

class I02I06Process extends fr.valdetia.rhomeo.api.process.Process {

    private final Indicator indicator;
    private final Set<Integer> availableSpecies;
    private final ValueType type;
    private final boolean byYear;
    private final TaxonOperator operator;
    /**
     * Memoizes each tracking point's value for the life of this process instance, so later
     * requests for the same point skip the statement scan.
     */
    private final Cache<TrackingPoint, Double> tpIndices = new Cache<>(12, 0 ,true);

    /**
     * availableSpecies is the cd_nom set from getAvailableSpecies; statements whose species is
     * outside it are ignored.
     */
    I02I06Process(ProcessContext ctx, Indicator indicator, Set<Integer> availableSpecies, ValueType type, boolean byYear, TaxonOperator operator) {
        super(ctx);
        this.indicator = indicator;
        this.availableSpecies = availableSpecies;
        this.type = type;
        this.byYear = byYear;
        this.operator = operator;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    protected Set<? extends Index> call() throws Exception {
        return byYear ? algorithmByYear() : algorithmByTrackingPoint();
    }

    private Set<? extends Index> algorithmByYear() {
        updateTitle("Calcul par année");
        // Two progress steps: grouping the point values, then building the yearly indices.
        final int totalProgress = 2;
        int actualProgress = 0;
        updateProgress(actualProgress, totalProgress);

        updateMessage("Tri par année");
        final Set<Index> indices = new HashSet<>();
        final List<TrackingPoint> tPoints = new ArrayList<>(ctx.getTrackingPoints());
        final Map<Integer, List<TrackingPointValue>> valuesForTrackingPointByYear = new HashMap<>();
        // Groups the tracking point values by the year of each tracking point. A point with no
        // qualifying species has no value (NaN) and takes no part in the year's median.
        for (final TrackingPoint tp : tPoints) {
            // The value is NaN when no species on the point yields a weight, because
            // computeTrackingPointValue then divides 0 by 0.
            final double value = getTrackingPointValue(tp);
            if (Double.isNaN(value)) {
                continue;
            }
            final TrackingPointValue tpValue = new TrackingPointValue(tp, value);
            if (valuesForTrackingPointByYear.containsKey(tp.getYear())) {
                valuesForTrackingPointByYear.get(tp.getYear()).add(tpValue);
            } else {
                final List<TrackingPointValue> newList = new ArrayList<>();
                newList.add(tpValue);
                valuesForTrackingPointByYear.put(tp.getYear(), newList);
            }
        }

        updateMessage("Génération des indices de calcul");
        updateProgress(++actualProgress, totalProgress);
        // Humidité picks the engorgement index SPI; any other type picks the fertility one, both
        // taken as beans from the Session singleton.
        final IndexSpi indexSpi = ValueType.Humidité.equals(type) ?
                (IndexSpi) Session.getInstance().getBean(AnnualFloreEngorgement.class) :
                (IndexSpi) Session.getInstance().getBean(AnnualFloreFertile.class);
        for (final Map.Entry<Integer, List<TrackingPointValue>> valuesForYear : valuesForTrackingPointByYear.entrySet()) {
            final List<TrackingPointValue> values = valuesForYear.getValue();
            if (values.isEmpty())
                continue;
            // A lone value is its own median and is handed over as computed, without the
            // two-decimal rounding below.
            if (values.size() == 1) {
                final TrackingPointValue tempVal = values.get(0);
                indices.add(indexSpi.createIndex(tempVal.getValue(), valuesForYear.getKey()));
            } else {
                // Median of the tracking point values of the year
                final List<Double> allValuesForYear = values.stream().map(TrackingPointValue::getValue).collect(Collectors.toList());
                // Sorted ascending so the array given to RhomeoCore.quantile is in order; copied
                // into a primitive array because quantile takes double[].
                Collections.sort(allValuesForYear);
                final int size = allValuesForYear.size();
                final double[] vals = new double[size];
                for (int i = 0; i < size; i++) {
                    vals[i] = allValuesForYear.get(i);
                }
                // With 0.5 as the quantile level this is the median of the year's values.
                final double quantileVal = RhomeoCore.quantile(vals, 0.5f);
                // Math.rint(x * 100) / 100 rounds to two decimals with halves going to the even
                // neighbour: 3.456 gives 345.6, rint 346, so 3.46; 4.125 gives 412.5, rint 412, so
                // 4.12.
                indices.add(indexSpi.createIndex(Math.rint(quantileVal * 100.0)/100.0, valuesForYear.getKey()));
            }
        }
        updateProgress(++actualProgress, totalProgress);
        return indices;
    }

    private Set<? extends Index> algorithmByTrackingPoint() {
        updateTitle("Calcul par points de suivi");
        final Set<Index> indices = new HashSet<>();
        final List<TrackingPoint> tPoints = new ArrayList<>(ctx.getTrackingPoints());
        // Progress counts one step per tracking point, including points that produce no index.
        final int size = tPoints.size();
        int initialStep = 0;
        updateProgress(initialStep, size);
        updateMessage("Tri par points de suivi");
        final IndexSpi indexSpi = ValueType.Humidité.equals(type) ?
                (IndexSpi) Session.getInstance().getBean(AnnualFloreEngorgementPoint.class) :
                (IndexSpi) Session.getInstance().getBean(AnnualFloreFertilePoint.class);
        for (final TrackingPoint tp : tPoints) {
            final double value = getTrackingPointValue(tp);
            if (!Double.isNaN(value)) {
                // Same two-decimal rounding as the yearly median; each point gets its own index
                // tagged with the point itself.
                indices.add(indexSpi.createIndex(Math.rint(value * 100.0)/100.0, tp));
            }
            updateProgress(++initialStep, size);
        }
        return indices;
    }

    private double getTrackingPointValue(final TrackingPoint tp) {
        try {
            // getOrCreate runs computeTrackingPointValue only when tp has no cached value yet;
            // checked exceptions from the computation are rethrown as RhomeoRuntimeException.
            return tpIndices.getOrCreate(tp, () -> computeTrackingPointValue(tp));
        } catch (Exception ex) {
            throw new RhomeoRuntimeException(ex);
        }
    }

    /**
     * Weighted mean of the species values, weighted by the maximal overlap
     * found for each species on the tracking point.
     */
    private double computeTrackingPointValue(final TrackingPoint tp) throws IntrospectionException, ReflectiveOperationException {
        // Statements are grouped by species so that a species seen several times on the point
        // counts once.
        final Map<Integer, List<FloreStatement>> stmtsForSpecies = new HashMap<>();
        final List<FloreStatement> stmts = ctx.getData().getSubSet(tp);
        // Keeps only species present in the reference set and drops aquatic statements.
        stmts.stream()
        .filter(stmt -> availableSpecies.contains(stmt.getCd_nom()) && !PhysionomyFlore.AQUATIQUE.getValue().equals(stmt.getPhysionomy()))
        .forEach(stmt -> {
            if (stmtsForSpecies.containsKey(stmt.getCd_nom())) {
                stmtsForSpecies.get(stmt.getCd_nom()).add(stmt);
            } else {
                final List<FloreStatement> newList = new ArrayList<>();
                newList.add(stmt);
                stmtsForSpecies.put(stmt.getCd_nom(), newList);
            }
        });

        final Map<Integer, Double> maxOverlapSpecies = new HashMap<>();
        stmtsForSpecies.entrySet().forEach(entry -> {
            // The weight of a species is its largest overlap, not the sum: statements with
            // overlaps 0.25 and 0.5 give 0.5.
            final Optional<Double> max = entry.getValue().stream().map(I02I06Process::getOverlap).max(Double::compareTo);
            max.ifPresent(m -> maxOverlapSpecies.put(entry.getKey(), m));
        });
        double nrs = 0;
        double rs = 0;
        for (final Map.Entry<Integer, Double> maxForSpecies : maxOverlapSpecies.entrySet()) {
            // Zero-overlap species, including those whose abundance code matches no AbundanceFlore
            // constant, add nothing and are skipped.
            if (maxForSpecies.getValue() > 0) {
                final Integer humidOrNutriVal = getHumidityOrNutrimentForSpecies(maxForSpecies.getKey());
                // A species missing from the operator's reference gives null and is left out of
                // both sums.
                if (humidOrNutriVal != null) {
                    rs += maxForSpecies.getValue();
                    nrs += humidOrNutriVal * maxForSpecies.getValue();
                }
            }
        }

        // Example: overlap 0.5 with value 3 and overlap 1.0 with value 6 give nrs 7.5 and rs 1.5,
        // so 5.0. With no qualifying species both sums stay 0 and the result is NaN.
        return nrs / rs;
    }

    static double getOverlap(final FloreStatement stmt) {
        // Looks the abundance code up among the AbundanceFlore constants; an unmatched code yields
        // an overlap of 0.0.
        final Optional<AbundanceFlore> opt = RhomeoCore.getByCode(AbundanceFlore.class, stmt.getAbundance());
        if (opt.isPresent()) {
            return opt.get().getDoubleValue();
        }
        return 0.0;
    }

    private Integer getHumidityOrNutrimentForSpecies(final Integer speciesName) throws IntrospectionException, ReflectiveOperationException {
        // The operator resolves the species' reference entry; type.extractor then reads the
        // humidity or nutrient value from it.
        final FloreBassinReference ref = operator.getFloreReference(speciesName);
        if (ref != null) {
            return type.extractor.apply(ref);
        }
        return null;
    }

    /**
     * Uses the reference version selected in the data context, otherwise the latest installed
     * version. With nothing installed, max() throws NoSuchElementException.
     */
    static List<FloreBassinReference> getFloreBassinValues() throws IntrospectionException {
        final ReferenceManager<FloreBassinReference> referenceManager = ReferenceManager.getOrCreate(new FloreBassinReferenceDescription());
        final DataContext dc = Session.getInstance().getDataContext();
        final Version versionSel = dc.getReferences().get(FloreBassinReference.class);
        return referenceManager.getValues(versionSel != null ? versionSel : Collections.max(referenceManager.getInstalledVersions()));
    }

    /**
     * The cd_nom numbers of the chosen reference version, as a set so duplicates collapse; I02
     * computes this once and passes it to each process.
     */
    static Set<Integer> getAvailableSpecies() throws IntrospectionException {
        final List<FloreBassinReference> references = getFloreBassinValues();
        return references.stream().map(FloreBassinReference::getCd_nom).collect(Collectors.toSet());
    }
}
