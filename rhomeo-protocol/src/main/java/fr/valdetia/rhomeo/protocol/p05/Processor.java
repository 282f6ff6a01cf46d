/*
 * Computes a P05 orthoptera indicator as a percentage. Observed cd_nom codes are mapped to cd_ref
 * through the TaxonOperator and turned into orthoptera indicator references, and the indicator
 * values of those consistent with the site's bio zone are summed. That sum is divided by the same
 * sum over every orthoptera reference for the zone. call validates the site context, then produces
 * one index per tracking point and one annual index over all statements, reporting progress across
 * six steps.
 */
package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReference;
import fr.valdetia.rhomeo.core.list.OrthoptereZoneBio;
import fr.valdetia.rhomeo.protocol.TaxonOperator;

import java.beans.IntrospectionException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Processor extends fr.valdetia.rhomeo.api.process.Process {

    static final String USED_YEARS = "Années prises en compte";

    final TaxonOperator operator;
    final AbstractP05Indicator indic;

    public Processor(ProcessContext ctx,
            AbstractP05Indicator indicator) {
        super(ctx);
        this.indic = indicator;
        operator = TaxonOperator.getOrCreate(ctx);
    }

    /**
     * Distinct is applied twice because several cd_nom can share one cd_ref: cd_nom 10 and 11 both
     * mapping to cd_ref 7 yield a single reference, so a taxon counts once. Unmapped names (-1)
     * and cd_ref values with no orthoptera reference are dropped.
     */
    Stream<OrthopteraIndicatorReference> findMatchingReferences(Stream<OrthopteraStatement> statements) {
        return statements
                .mapToInt(OrthopteraStatement::getCd_nom)
                .distinct()
                .map(this::getCdRef)
                .filter(cdRef -> cdRef > 0)
                .distinct()
                .mapToObj(this::getReference)
                .filter(Objects::nonNull);
    }

    /**
     * Consumes the given stream. Only references consistent with the zone add their indicator
     * value, and an empty stream sums to 0.
     */
    int sum(Stream<OrthopteraIndicatorReference> references, OrthoptereZoneBio zone) {
        return references
                .filter(ref -> AbstractP05Indicator.checkZoneConsistency(ref, zone))
                .mapToInt(indic::getIndicatorValue)
                .sum();

    }

    /**
     * A null cd_ref becomes -1 so the positive filter in findMatchingReferences drops it. Checked
     * reflection errors are rethrown unchecked so the method fits inside IntStream.map.
     */
    private int getCdRef(int cdNom) {
        try {
            final Integer cdRef = operator.getCdRef(cdNom);
            return cdRef == null ? -1 : cdRef;
        } catch (ReflectiveOperationException | IntrospectionException ex) {
            throw new RuntimeException("Cannot perform cd_nom -> cd_ref mapping", ex);
        }
    }

    private OrthopteraIndicatorReference getReference(int cdRef) {
        try {
            return operator.getOrthopteraReference(cdRef);
        } catch (ReflectiveOperationException | IntrospectionException ex) {
            throw new RuntimeException("Cannot perform cd_ref -> orthoptera mapping", ex);
        }
    }

    public Indicator getIndicator() {
        return indic;
    }

    @Override
    protected Set<? extends Index> call() throws Exception {

        updateTitle("Calcul ".concat(indic.getTitle()));

        // Six progress steps, reported as 0 to 5 by the post-increment calls below.
        final long totalProgress = 6;
        long progress = 0;
        updateMessage("Analyse du site");
        updateProgress(progress++, totalProgress);

        if (ctx.getDataCtx() == null) {
            throw new IllegalStateException("The data context must not be null.");
        }

        if (ctx.getDataCtx().getSite() == null) {
            throw new IllegalStateException("The data context must specify a site.");
        }

        if (ctx.getDataCtx().getSite().getOrthoptereType() == null) {
            throw new IllegalStateException("The site of the data context must specify an type of orthoptera bio zone.");
        }

        OrthoptereZoneBio siteBioZone = OrthoptereZoneBio.getByCode(ctx.getDataCtx().getSite().getOrthoptereType());
        if (siteBioZone == null) {
            throw new RhomeoRuntimeException("The orthoptere type of current site cannot be converted to an orthoptera biozone.");
        }

        updateMessage("Analyse des observations annuelles");
        updateProgress(progress++, totalProgress);
        TaxonOperator<?> op = TaxonOperator.getOrCreate(ctx);

        // Raw stream: the items are passed to findMatchingReferences as OrthopteraStatement
        // instances.
        Stream dataStream = ctx.getData().getItems().stream();
        dataStream = findMatchingReferences(dataStream);
        int yearSum = sum(dataStream, siteBioZone);

        updateMessage("Analyse des observations par point de suivi");
        updateProgress(progress++, totalProgress);
        Map<TrackingPoint, List<OrthopteraStatement>> dataByPoint = ctx.getData().groupByPoint();

        updateMessage("Indice de zone");
        updateProgress(progress++, totalProgress);
        // Denominator for every index: the zone-consistent sum over all orthoptera references.
        // Because the division is done in double, a zero here gives NaN or infinite percentages
        // rather than an exception.
        int expectedSum = sum(op.getOrthopteraReferences(), siteBioZone);

        Set<Index> indices = new HashSet<>();

        updateMessage("Calcul de l'indicateur par point de suivi");
        updateProgress(progress++, totalProgress);
        List<Integer> years = dataByPoint.keySet().stream()
                .mapToInt(TrackingPoint::getYear)
                .distinct()
                .sorted()
                .boxed()
                .collect(Collectors.toList());

        // With no tracking points there are no years, so nothing is stored and an empty set is
        // returned even though yearSum was already computed.
        if (years.size() < 1) {
            return Collections.EMPTY_SET;
        }

        ctx.getDataCtx().getUserData().put(USED_YEARS, years);

        // Points are processed in parallel, each summing its own distinct references; for example,
        // a pointSum of 12 over an expectedSum of 48 gives 25.0.
        List<Index> pointIndices = dataByPoint.entrySet().parallelStream()
                .map(entry -> {
                    Stream<OrthopteraStatement> pointData = entry.getValue().stream();
                    Stream<OrthopteraIndicatorReference> pointRefs = findMatchingReferences(pointData);
                    int pointSum = sum(pointRefs, siteBioZone);
                    return indic.getAnnualPointIndexSpi().createIndex(
                            100d * ((double) pointSum / expectedSum),
                            entry.getKey());
                })
                .collect(Collectors.toList());
        indices.addAll(pointIndices);

        updateMessage("Calcul annuel de l'indicateur");
        updateProgress(progress++, totalProgress);
        // The annual index uses all statements together and is keyed on the latest year, for
        // example 2016 for years [2014, 2016].
        indices.add(indic.getAnnualIndexSpi().createIndex(
                100d * ((double) yearSum / expectedSum),
                years.get(years.size() - 1)));

        return indices;
    }
}
