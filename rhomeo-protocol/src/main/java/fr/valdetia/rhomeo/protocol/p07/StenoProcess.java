/*
 * Computes the yearly mean stenotopy scores of the observed amphibians for I11. It needs a version
 * of the stenotopy table in the data context and loads that version's rows through
 * ReferenceManager. It indexes the rows by reference taxon, collects the rows of the taxa observed
 * in each year, and emits two indices per year, SB and SR, from the same set of rows.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.protocol.TaxonOperator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Indices de sténotopie, per year: SB and SR are the means of the sb and sr values of the
 * stenotopy reference over the distinct reference taxa observed in the year. Taxa absent from
 * the reference are left out; a year with none of them gives no index.
 */
public class StenoProcess extends Process {

    final I11 indic;

    final TaxonOperator<P07Statement> op;

    public StenoProcess(final I11 indic, final TaxonOperator<P07Statement> op) {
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
        updateTitle("Calcul des indices de sténotopie");
        final Set<Index<Double>> result = new HashSet<>();
        final Version version = ctx.getDataCtx().getReferences().get(ShfReference.class);
        // Without a table version for ShfReference, the result is empty rather than an error.
        if (version == null) {
            return result;
        }
        final Map<Integer, ShfReference> byCdRef = new HashMap<>();
        for (final ShfReference ref : ReferenceManager.getOrCreate(indic.shfDescription).getValues(version)) {
            final Integer cdRef = op.getCdRef(ref.getCd_nom());
            // A row whose code maps to no reference taxon keeps its own code as its key. When two
            // rows resolve to the same taxon, the later row replaces the earlier one.
            byCdRef.put(cdRef == null ? ref.getCd_nom() : cdRef, ref);
        }
        final Map<Integer, Set<ShfReference>> byYear = new HashMap<>();
        for (final P07Statement st : op.getProcessData()) {
            final Integer cdRef = op.getCdRef(st.getCd_nom());
            final ShfReference ref = cdRef == null ? null : byCdRef.get(cdRef);
            if (ref != null) {
                // ShfReference keeps Object identity and each key holds one row object, so the set
                // holds a row once per year. A taxon seen in ten statements weighs as much as one
                // seen once.
                byYear.computeIfAbsent(st.getDate().getYear(), y -> new HashSet<>()).add(ref);
            }
        }
        for (final Map.Entry<Integer, Set<ShfReference>> year : byYear.entrySet()) {
            final Set<ShfReference> refs = year.getValue();
            // A year's set is created only when a row is added, so it is never empty and the
            // average is always present. Rows with sb 0.3 and 0.5 give SB = 0.4.
            result.add(indic.sbSpi.createIndex(refs.stream().mapToDouble(ShfReference::getSb).average().getAsDouble(), year.getKey()));
            result.add(indic.srSpi.createIndex(refs.stream().mapToDouble(ShfReference::getSr).average().getAsDouble(), year.getKey()));
        }
        return result;
    }
}
