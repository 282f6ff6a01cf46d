/*
 * Computes the annual rate of richness for odonata in three stages. First it counts tracking
 * points per year. Then, for each year, it counts the distinct tracking points at which each
 * taxon, grouped by cd_ref, was seen. Finally it compares the observed taxon count with a
 * first-order jackknife estimate and turns the ratio into a percentage index per year. The
 * operator supplies the process context, the statements and the cd_nom to cd_ref mapping.
 */
package fr.valdetia.rhomeo.protocol.p06;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.protocol.TaxonOperator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RichnessProcess extends Process {

    final I10 indic;
    final TaxonOperator<OdonataStatement> operator;

    protected RichnessProcess(TaxonOperator operator, I10 indic) {
        super(operator.getProcessContext());
        this.indic = indic;
        this.operator = operator;
    }

    public Indicator getIndicator() {
        return indic;
    }

    @Override
    protected Set<? extends Index> call() throws Exception {
        updateTitle("Calcul " + indic.annualRateRichness.getTitle());
        int total = 3;
        updateProgress(0, total);
        updateMessage("Calcul du nombre de points de suivi par an.");
        Map<Integer, Integer> nPerYear = computePointNumberPerYear();
        updateProgress(1, total);
        updateMessage("Calcul d'abondance");
        Map<Integer, Map<Integer, Integer>> abundancePerYear = computeAbundance();

        updateProgress(2, total);
        updateMessage("Calcul de richesse");

        // Years are taken from the tracking points, so a year that has statements but no tracking
        // point gets no index.
        Set<Index> indices = new HashSet<>(nPerYear.keySet().size());
        for (Map.Entry<Integer, Integer> entry : nPerYear.entrySet()) {
            Map<Integer, Integer> abundance = abundancePerYear.get(entry.getKey());
            // A year with points but no statement left to process has no richness.
            if (abundance == null) {
                continue;
            }
            int sobs = abundance.size();
            // Number of taxa seen on a single tracking point.
            long uniqueAppearance = abundance.values().stream()
                    .filter(i -> i == 1)
                    .count();
            // First-order jackknife estimate of the true richness.
            double strue = sobs + (double) (entry.getValue() - 1) / entry.getValue() * uniqueAppearance;
            // Worked example with 4 points, 10 taxa and 2 of them seen on one point only: strue =
            // 10 + 3/4 × 2 = 11.5, so the index is 10 / 11.5 × 100 ≈ 86.96. With a single point
            // the correction term is 0 and the index is 100.
            indices.add(indic.annualRateRichness.createIndex(sobs/strue * 100, entry.getKey()));
        }
        return indices;
    }

    private Map<Integer, Integer> computePointNumberPerYear() {
        ArrayList<TrackingPoint> tps = new ArrayList<>(ctx.getTrackingPoints());
        // Sorting by ascending year puts each year's points next to each other, which the single
        // counting pass below depends on.
        tps.sort((TrackingPoint o1, TrackingPoint o2) -> o1.getYear() - o2.getYear());
        Map<Integer, Integer> nPerYear = new HashMap<>();
        // Requires at least one tracking point; an empty context makes get(0) throw.
        int year = tps.get(0).getYear();
        int n = 0;
        for (TrackingPoint tp : tps) {
            // A higher year flushes the running count: years [2015, 2015, 2016] give {2015=2,
            // 2016=1}.
            if (year < tp.getYear()) {
                nPerYear.put(year, n);
                n = 1;
                year = tp.getYear();
            } else {
                n++;
            }
        }
        nPerYear.put(year, n);
        return nPerYear;
    }

    private Map<Integer, Map<Integer, Integer>> computeAbundance() throws Exception {
        List<OdonataStatement> statements = operator.getProcessData();
        // Requires at least one statement. The statements are not sorted here, and a year is
        // flushed only when the year goes up, so the data must already be ordered by ascending
        // date year.
        OdonataStatement st = statements.get(0);

        int year = st.getDate().getYear();

        Map<Integer, Map<Integer, Integer>> abundancePerYear = new HashMap<>();
        Map<Integer, Set<String>> trackingPointsPerCdRef = new HashMap<>();
        for (int i = 0; i < statements.size(); i++) {
            st = statements.get(i);
            if (year < st.getDate().getYear()) {
                abundancePerYear.put(year, countValues(trackingPointsPerCdRef));
                // countValues has already copied the set sizes into a new map, so the grouping map
                // can be cleared and reused for the next year.
                trackingPointsPerCdRef.clear();
                year = st.getDate().getYear();
            }
            // Grouping by cd_ref makes several cd_nom codes that share a reference count as one
            // taxon. The set stores tracking points, so repeated sightings at the same point count
            // once.
            trackingPointsPerCdRef
                    .computeIfAbsent(operator.getCdRef(st.getCd_nom()), key -> new HashSet<>())
                    .add(st.getTrackingPoint());
        }
        abundancePerYear.put(year, countValues(trackingPointsPerCdRef));
        return abundancePerYear;
    }

    /**
     * Replaces each collection with its size, for example {12=[A, B], 40=[C]} becomes {12=2,
     * 40=1}.
     */
    private Map<Integer, Integer> countValues(Map<Integer, ? extends Collection> toCount) {
        Map<Integer, Integer> result = new HashMap<>(toCount.size());
        for (Map.Entry<Integer, ? extends Collection> entry : toCount.entrySet()) {
            result.put(entry.getKey(), entry.getValue().size());
        }
        return result;
    }

}
