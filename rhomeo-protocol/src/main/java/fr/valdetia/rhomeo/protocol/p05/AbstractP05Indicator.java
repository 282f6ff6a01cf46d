package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReference;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReferenceDescription;
import fr.valdetia.rhomeo.core.data.reference.TaxrefDescription;
import fr.valdetia.rhomeo.core.list.OrthoptereZoneBio;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.sis.util.ArgumentChecks;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for P05 orthoptera indicators. Subclasses supply the reference value to read, the zone type
 * codes they accept, and their annual and per-point index providers.
 */
public abstract class AbstractP05Indicator extends AbstractIndicator {

    /**
     * Référence vers le protocole.
     */
    @Autowired
    @Qualifier("P05")
    private Protocol protocol;

    @Autowired
    protected OrthopteraIndicatorReferenceDescription referenceDescription;

    @Autowired
    protected TaxrefDescription taxref;

    /**
     * Construit une nouvelle instance.
     *
     * @param name Nom de l'indicateur.
     * @param remarks Remarques sur l'indicateur.
     */
    public AbstractP05Indicator(String name, String remarks) {
        super(name, remarks);
    }

    @Override
    public Protocol getProtocol() {
        return this.protocol;
    }

    /**
     * Value read from one reference entry for this indicator.
     */
    protected abstract int getIndicatorValue(OrthopteraIndicatorReference ioir);

    /**
     * Renvoie la référence sur l'IndexSpi annuel pour cet indicateur.
     * @return la référence sur l'IndexSpi annuel.
     */
    protected abstract IndexSpi getAnnualIndexSpi();

    /**
     * Renvoie la référence sur l'IndexSpi annuel par point pour cet indicateur.
     * @return la référence sur l'IndexSpi annuel par point.
     */
    protected abstract IndexSpi getAnnualPointIndexSpi();

    /**
     * Vérifie si le {@link OrthopteraIndicatorReference} correspond à un site
     * dans la même zone bio que le site de travail.
     *
     * @param ioir la référence à vérifier.
     * @param zone la zone bio du site de travail.
     * @return true si la zone et l'habitat de la {@link OrthopteraIndicatorReference}
     * correspondent à la zone bio, false sinon.
     */
    public static boolean checkZoneConsistency(OrthopteraIndicatorReference ioir, OrthoptereZoneBio zone) {
        // Each zone maps to one flag of the reference entry. Only a value of exactly 1 counts as
        // present, and zones not listed here never match.
        switch (zone) {
            case MED1_MARAIS_LITTORAL:
                return ioir.getMediterraneen1_ml() == 1;
            case MED1_MARAIS_ALLUVIAL:
                return ioir.getMediterraneen1_ma() == 1;
            case MED2_MARAIS_ALLUVIAL:
                return ioir.getMediterraneen2_ma() == 1;
            case MED2_TOURBIERE:
                return ioir.getMediterraneen2_tb() == 1;
            case ALPIN_MARAIS_ALLUVIAL:
                return ioir.getAlpin_ma() == 1;
            case ALPIN_TOURBIERE:
                return ioir.getAlpin_tb() == 1;
            default:
                return false;
        }

    }

    @Override
    public Set<Process> createProcesses(ProcessContext ctx) {
        // A null ctx is an argument error. A missing data context, site or zone type is reported
        // as an illegal state instead.
        ArgumentChecks.ensureNonNull("processContext", ctx);
        String zoneCode = Optional.ofNullable(ctx.getDataCtx())
                .map(DataContext::getSite)
                .map(Site::getZoneType)
                .orElseThrow(() -> new IllegalStateException(
                "Le contexte est invalide : impossible de déterminer le type de zone pour le site de travail"));

        // Sites whose zone type is not among the subclass codes get no process at all rather than
        // an error.
        if (getZoneTypeCodes().contains(zoneCode)) {
            return Collections.singleton(new Processor(ctx, this));
        }
        return Collections.EMPTY_SET;
    }

}
