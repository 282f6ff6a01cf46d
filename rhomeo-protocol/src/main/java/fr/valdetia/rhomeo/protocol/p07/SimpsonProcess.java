/*
 * Computes the yearly Simpson diversity of the amphibian counts for I11. The constructor takes its
 * process context from the TaxonOperator, which also supplies the statements and maps each cd_nom
 * to a reference taxon. call sums the counts by year and reference taxon, then emits one index per
 * year through indic.simpsonSpi.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.protocol.TaxonOperator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Indice de diversité de Simpson, per year: 1 − Σ nᵢ(nᵢ − 1) / (N(N − 1)), where nᵢ is the number
 * of individuals counted of the reference taxon i in the year and N their sum. A year with fewer
 * than two individuals scores 0. Species unknown to Taxref are left out.
 */
public class SimpsonProcess extends Process {

    final I11 indic;

    final TaxonOperator<P07Statement> op;

    public SimpsonProcess(final I11 indic, final TaxonOperator<P07Statement> op) {
        super(op.getProcessContext());
        this.indic = indic;
        this.op = op;
    }

    @Override
    public Indicator getIndicator() {
        return indic;
    }

    @Override
    protected Set<? extends Index> call() throws Exception {
        updateTitle("Calcul de l'indice de Simpson");
        final Map<Integer, Map<Integer, Integer>> countsByYear = new HashMap<>();
        for (final P07Statement st : op.getProcessData()) {
            final Integer cdRef = op.getCdRef(st.getCd_nom());
            if (cdRef != null) {
                // Synonyms that share a reference taxon are summed into one count, so 2 and 3
                // individuals of two synonyms give nᵢ = 5.
                countsByYear.computeIfAbsent(st.getDate().getYear(), y -> new HashMap<>()).merge(cdRef, st.getNumber(), Integer::sum);
            }
        }
        final Set<Index<Double>> result = new HashSet<>();
        for (final Map.Entry<Integer, Map<Integer, Integer>> year : countsByYear.entrySet()) {
            double total = 0, same = 0;
            for (final int n : year.getValue().values()) {
                total += n;
                // The cast makes the product a double, so a large count cannot overflow int.
                same += (double) n * (n - 1);
            }
            // Below two individuals the denominator N(N − 1) is zero, so 0 is given instead.
            // Counts 3 and 1 give 1 − (6 + 0) / (4 × 3) = 0.5.
            result.add(indic.simpsonSpi.createIndex(total < 2 ? 0d : 1 - same / (total * (total - 1)), year.getKey()));
        }
        return result;
    }
}
