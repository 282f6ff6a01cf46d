/*
 * Spring indicator for P06 whose createProcesses returns three independent processes sharing one
 * TaxonOperator: richness, autochthony through the computation of BehaviorCoverageValidator, and
 * integrity. The integrity step first builds the county list and, when a habitat reference version
 * is set, a habitat-to-species map. It then walks every statement once to gather, per year, the
 * observed and expected reference codes, and finally compares the two sets year by year.
 */
package fr.valdetia.rhomeo.protocol.p06;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.data.reference.OdonataHabitatReference;
import fr.valdetia.rhomeo.core.data.reference.OdonataHabitatReferenceDescription;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p06.validation.BehaviorCoverageValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Intégrité du peuplement d'odonates. Its processes give, per year: the richness (observed over
 * estimated species), the level of autochthony, the number of expected species and the
 * integrity. The expected species of a year are the reference taxa that the department list
 * gives for the site's county and that the habitat reference gives for a habitat observed that
 * year (without a habitat reference version, the department list alone). The integrity is
 * 100 × observed expected species / expected species; a year with no expected species has
 * neither index.
 */
@Component(I10.NAME)
public class I10 extends AbstractIndicator {

    public static final String NAME = "I10";
    public static final String REMARKS = "Intégrité du peuplement d'odonates";

    @Autowired
    @Qualifier(P06.NAME)
    private Protocol protocol;

    @Autowired
    AnnualRateRichness annualRateRichness;

    @Autowired
    BehaviorSpi behaviorSpi;

    @Autowired
    AnnualNbOfExpectedSpecies nbOfExpectedSpecies;

    @Autowired
    AnnualRatePopulationIntegrity populationIntegrity;

    @Autowired
    OdonataHabitatReferenceDescription habitatDescription;

    public I10() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public String getDefaultIndex() {
        return AnnualRatePopulationIntegrity.NAME;
    }

    @Override
    public Set<Process> createProcesses(final ProcessContext ctx) {
        // One operator for all three processes, so taxon lookups and the processed data are
        // shared.
        final TaxonOperator op = TaxonOperator.getOrCreate(ctx);
        final Set<Process> processes = new HashSet<>();
        processes.add(new RichnessProcess(op, this));
        processes.add(new Process(ctx) {
            @Override
            public Indicator getIndicator() {
                return I10.this;
            }

            @Override
            protected Set<? extends Index> call() throws Exception {
                updateTitle("Calcul du niveau d'autochtonie");
                // The same static computation serves the BehaviorCoverage check, so the index and
                // the validation agree.
                return BehaviorCoverageValidator.computeBehaviorIndices(ctx, op, behaviorSpi);
            }
        });
        processes.add(new Process(ctx) {
            @Override
            public Indicator getIndicator() {
                return I10.this;
            }

            @Override
            protected Set<Index> call() throws Exception {
                updateTitle("Calcul de l'intégrité du peuplement");
                return computeIntegrity(ctx, op);
            }
        });
        return processes;
    }

    private Set<Index> computeIntegrity(final ProcessContext ctx, final TaxonOperator op) throws Exception {
        final Site site = ctx.getDataCtx().getSite();
        final Set<Integer> countySpecies = op.getOdonataByCounty(site.getCountyCode());
        // Null when the data context names no version of the habitat reference; that case falls
        // back to the county list alone.
        final Version habitatVersion = ctx.getDataCtx().getReferences().get(OdonataHabitatReference.class);
        final Map<String, Set<Integer>> speciesByHabitat = new HashMap<>();
        if (habitatVersion != null) {
            for (final OdonataHabitatReference ref : ReferenceManager.getOrCreate(habitatDescription).getValues(habitatVersion)) {
                // Keys are the habitat codes as the reference stores them, and they are matched as
                // is against the statement's habitat string.
                speciesByHabitat.computeIfAbsent(ref.getHabitat(), h -> new HashSet<>()).add(ref.getCd_ref());
            }
        }
        final Map<Integer, Set<Integer>> observed = new HashMap<>();
        final Map<Integer, Set<Integer>> expected = new HashMap<>();
        for (final OdonataStatement st : (List<OdonataStatement>) op.getProcessData()) {
            final int year = st.getDate().getYear();
            // Observed taxa are mapped to their reference code so that synonyms count once and
            // match the reference sets; a taxon without one is left out of the observed set but
            // still opens its year below.
            final Integer cdRef = op.getCdRef(st.getCd_nom());
            if (cdRef != null) {
                observed.computeIfAbsent(year, y -> new HashSet<>()).add(cdRef);
            }
            // Created for every year with a statement, even when nothing is added; empty years are
            // dropped when results are built.
            final Set<Integer> yearExpected = expected.computeIfAbsent(year, y -> new HashSet<>());
            if (habitatVersion == null) {
                yearExpected.addAll(countySpecies);
            } else {
                // A habitat absent from the reference adds no species, and only species also on
                // the county list are kept.
                for (final Integer sp : speciesByHabitat.getOrDefault(st.getHabitat(), new HashSet<>())) {
                    if (countySpecies.contains(sp)) {
                        yearExpected.add(sp);
                    }
                }
            }
        }
        final Set<Index> result = new HashSet<>();
        for (final Map.Entry<Integer, Set<Integer>> entry : expected.entrySet()) {
            final Set<Integer> exp = entry.getValue();
            if (!exp.isEmpty()) {
                // Copying leaves the observed map untouched; retainAll then drops species that
                // were seen but not expected.
                final Set<Integer> seen = new HashSet<>(observed.getOrDefault(entry.getKey(), new HashSet<>()));
                seen.retainAll(exp);
                result.add(nbOfExpectedSpecies.createIndex(exp.size(), entry.getKey()));
                // Example: expected {A, B, C, D} and observed {A, C, E} give seen {A, C}, 4
                // expected species and integrity 100 × 2 / 4 = 50.0; the 100d keeps the division
                // in floating point.
                result.add(populationIntegrity.createIndex(100d * seen.size() / exp.size(), entry.getKey()));
            }
        }
        return result;
    }
}
