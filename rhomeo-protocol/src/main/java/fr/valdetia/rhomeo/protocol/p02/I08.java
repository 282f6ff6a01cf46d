/*
 * Spring indicator whose single process walks every tracking point, collects one cc per distinct
 * species, writes a rounded point index and keeps the raw value under the point's year. Once all
 * points are done, it writes one annual index per year from the collected values.
 */
package fr.valdetia.rhomeo.protocol.p02;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreQuality;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreQualityPoint;
import fr.valdetia.rhomeo.protocol.p02.list.PhysionomyFlore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Indice de qualité floristique (FQI). For a tracking point, over the distinct species of the
 * flora reference that have a coefficient of conservation (cc), aquatic statements left out:
 * FQI = mean(cc) × √N, N being their number. A point with none of them has no index. The annual
 * index is the median of the year's point values, rounded to two decimals, as for I02.
 */
@Component(I08.NAME)
public class I08 extends AbstractIndicator {

    public static final String NAME = "I08";
    public static final String REMARKS = "Indice de qualité floristique";

    @Autowired
    @Qualifier(P02.NAME)
    private Protocol protocol;

    @Autowired
    private AnnualFloreQuality annualSpi;

    @Autowired
    private AnnualFloreQualityPoint pointSpi;

    public I08() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public String getDefaultIndex() {
        return AnnualFloreQuality.NAME;
    }

    @Override
    public Set<Process> createProcesses(final ProcessContext ctx) {
        // Fetched once outside the process and captured by it, so every reference lookup of the
        // run goes through the same operator.
        final TaxonOperator operator = TaxonOperator.getOrCreate(ctx);
        return Collections.singleton(new Process(ctx) {
            @Override
            public Indicator getIndicator() {
                return I08.this;
            }

            @Override
            protected Set<Index> call() throws Exception {
                updateTitle("Calcul de l'indice de qualité floristique");
                final Set<Index> indices = new HashSet<>();
                final Map<Integer, List<Double>> byYear = new HashMap<>();
                for (final TrackingPoint tp : ctx.getTrackingPoints()) {
                    // Keyed by cd_nom, so a species noted several times at the point counts once;
                    // a later statement only replaces the cc with the one from the same reference
                    // row.
                    final Map<Integer, Integer> ccBySpecies = new HashMap<>();
                    for (final FloreStatement st : (List<FloreStatement>) ctx.getData().getSubSet(tp)) {
                        final FloreBassinReference ref = operator.getFloreReference(st.getCd_nom());
                        // Statements whose taxon is absent from the reference or has no cc add
                        // nothing, and neither do those whose physionomy equals the aquatic label.
                        if (ref != null && ref.getCc() != null && !PhysionomyFlore.AQUATIQUE.getValue().equals(st.getPhysionomy())) {
                            ccBySpecies.put(st.getCd_nom(), ref.getCc());
                        }
                    }
                    if (!ccBySpecies.isEmpty()) {
                        final double n = ccBySpecies.size();
                        // Example: cc values 4, 6 and 8 give sum 18, n = 3, mean 6 and FQI 6 × √3
                        // ≈ 10.392, stored for the point as 10.39.
                        final double fqi = ccBySpecies.values().stream().mapToInt(Integer::intValue).sum() / n * Math.sqrt(n);
                        // Only the point index is rounded here; the year list gets the raw value,
                        // so the median is rounded once at the end. Math.rint sends ties to the
                        // even neighbour.
                        indices.add(pointSpi.createIndex(Math.rint(fqi * 100) / 100, tp));
                        byYear.computeIfAbsent(tp.getYear(), y -> new ArrayList<>()).add(fqi);
                    }
                }
                byYear.forEach((year, values) -> {
                    // The year's values are sorted ascending before being handed to quantile.
                    final double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
                    indices.add(annualSpi.createIndex(Math.rint(RhomeoCore.quantile(sorted, 0.5f) * 100) / 100, year));
                });
                return indices;
            }
        });
    }
}
