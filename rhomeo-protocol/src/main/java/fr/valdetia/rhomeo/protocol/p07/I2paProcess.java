/*
 * Computes the yearly I11 index from the results of the Simpson and stenotypy processes, plus a
 * per-year bonus of 0.1 for each distinct species from the site's county reference observed that
 * year. call runs in three progress steps: it reads the child results, computes bonuses from the
 * operator's statements, then merges everything by year in I2paComputer and wraps each sum with
 * the I2PA provider.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.protocol.TaxonOperator;

import java.beans.IntrospectionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.sis.util.ArgumentChecks;

/**
 * Process du calcul de l'indice de peuplement d'amphibiens.
 *
 * Ce process repose sur le calcul préliminaire de l'indice de Simpson et des
 * indices de sténotypie, auxquels s'ajoute un bonus amphibiens.
 *
 */
public class I2paProcess extends fr.valdetia.rhomeo.api.process.Process {

    final I11 indic;

    final StenoProcess steneoProcess;

    final SimpsonProcess simpsonProcess;

    final TaxonOperator<P07Statement> op;

    /**
     * The operator's process context becomes this process's context; the indicator and both child
     * processes are required to be non-null.
     */
    public I2paProcess(final I11 indic, final TaxonOperator<P07Statement> op, final StenoProcess steneoProcess, final SimpsonProcess simpsonProcess) {
        super(op.getProcessContext());
        ArgumentChecks.ensureNonNull("Indicator", indic);
        ArgumentChecks.ensureNonNull("SB and SR indice provider", steneoProcess);
        ArgumentChecks.ensureNonNull("Simpson indice provider", simpsonProcess);
        this.indic = indic;
        this.steneoProcess = steneoProcess;
        this.simpsonProcess = simpsonProcess;
        this.op = op;
    }

    @Override
    public Indicator getIndicator() {
        return this.indic;
    }

    @Override
    protected Set<? extends Index> call() throws Exception {
        updateTitle("Calcul de l'I2PA");
        final int totalProgress = 3;
        updateMessage("Analyse des données");
        updateProgress(0, totalProgress);
        final Set<? extends Index> steneoResult;
        final Set<? extends Index> simpsonResult;
        try {
            // A failure or cancellation in either child process cancels this process too, which
            // then returns null instead of throwing.
            steneoResult = steneoProcess.get();
            simpsonResult = simpsonProcess.get();
        } catch (Exception e) {
            // Cancelled or error in child process.
            RhomeoCore.LOGGER.log(Level.FINE, "Cannot complete process due to error on data preparation.", e);
            cancel(false);
            return null;
        }
        // Without both Simpson and stenotypy results no index is produced, even if bonus species
        // were seen.
        if (simpsonResult == null || simpsonResult.isEmpty() || steneoResult == null || steneoResult.isEmpty()) {
            return Collections.EMPTY_SET;
        }
        updateMessage("Calcul du bonus");
        updateProgress(1, totalProgress);
        final List<P07Statement> data = op.getProcessData();
        final Map<Integer, Double> bonuses = new HashMap<>();
        final Set<Integer> bonusSpecies = getBonusSpecies();
        final Set<Integer> obsBonus = new HashSet<>();
        P07Statement st = data.get(0);
        int stYear = st.getDate().getYear();
        // Years are grouped in statement order: a later year closes the previous one and records
        // 0.1 per distinct bonus species, e.g. 3 such species in 2015 give 0.3.
        for (int i = 0; i < data.size(); i++) {
            st = data.get(i);
            if (stYear < st.getDate().getYear()) {
                bonuses.put(stYear, obsBonus.size() * 0.1d);
                stYear = st.getDate().getYear();
                obsBonus.clear();
            }
            // A species unknown to Taxref has no cd_ref and gives no bonus.
            final Integer cdRef = op.getCdRef(st.getCd_nom());
            if (cdRef != null && bonusSpecies.contains(cdRef)) {
                obsBonus.add(cdRef);
            }
        }
        // Records the bonus of the last year, which the loop itself never closes.
        bonuses.put(stYear, obsBonus.size() * 0.1d);

        updateMessage("Calcul de l'indice");
        updateProgress(2, totalProgress);
        final HashSet<Index<Double>> result = new HashSet<>(simpsonResult.size());
        // One I2paComputer is created per year found in either child result; each gets that year's
        // bonus, or 0 when the bonus pass recorded nothing for that year.
        final Map<Integer, I2paComputer> indicesByYear = new HashMap<>(simpsonResult.size());
        for (final Index<Double> index : simpsonResult) {
            indicesByYear.computeIfAbsent(index.getYear(), year -> new I2paComputer(bonuses.getOrDefault(year, 0d))).simpson = index;
        }
        for (final Index<Double> index : steneoResult) {
            final I2paComputer container = indicesByYear.computeIfAbsent(index.getYear(), year -> new I2paComputer(bonuses.getOrDefault(year, 0d)));
            // Stenotypy indices are told apart by comparing the provider's identity with the
            // indicator's SB and SR providers; an index from any other provider is ignored.
            if (index.getSpi() == indic.sbSpi) {
                container.sb = index;
            } else if (index.getSpi() == indic.srSpi) {
                container.sr = index;
            }
        }
        for (final Map.Entry<Integer, I2paComputer> entry : indicesByYear.entrySet()) {
            // Example: Simpson 0.6, SB 0.2, SR 0.1 and a bonus of 0.3 give 1.2 for that year.
            result.add(indic.i2paSpi.createIndex(entry.getValue().compute(), entry.getKey()));
        }
        return result;
    }

    private Set<Integer> getBonusSpecies() throws IntrospectionException, ReflectiveOperationException {
        final Version version = ctx.getDataCtx().getReferences().get(AmpSpeciesByCounty.class);
        String countyCode;
        // The result is no bonus species, and so a zero bonus for every year, when the reference
        // version, the site or its county code is missing.
        if (version == null || ctx.getDataCtx() == null || ctx.getDataCtx().getSite() == null || (countyCode = ctx.getDataCtx().getSite().getCountyCode()) == null) {
            return Collections.EMPTY_SET;
        }
        final Set<Integer> bonusSpecies = new HashSet<>();
        final List<AmpSpeciesByCounty> values = ReferenceManager.getOrCreate(indic.ampDescription).getValues(version);
        for (final AmpSpeciesByCounty ref : values) {
            // Rows count only for the site's county with value 2 or 3, and they are stored as
            // cd_ref so they match the lookups in the bonus loop.
            if (countyCode.equals(ref.getId_dept()) && (ref.value == 3 || ref.value == 2)) {
                bonusSpecies.add(op.getCdRef(ref.getCd_nom()));
            }
        }
        return bonusSpecies;
    }

    private static class I2paComputer {

        final double bonus;

        public Index<Double> simpson;

        public Index<Double> sb;

        public Index<Double> sr;

        I2paComputer(final double bonus) {
            this.bonus = bonus;
        }

        double compute() {
            // Missing parts count as 0, so a year with only a Simpson index still gets Simpson
            // plus bonus.
            return (simpson == null ? 0d: simpson.getValue()) + (sb == null ? 0d: sb.getValue()) + (sr == null ? 0d: sr.getValue()) + bonus;
        }
    }
}
