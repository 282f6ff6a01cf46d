/*
 * Spring registers this indicator under the name I02 and injects its P02 protocol. createProcesses
 * reads the set of species in the basin flora reference once, then builds three processes that
 * share it, one TaxonOperator from the context and the humidity value type: a per-year
 * computation, a per-tracking-point computation and an AdditionalProcess.
 */
package fr.valdetia.rhomeo.protocol.p02;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p02.additional.AdditionalProcess;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreEngorgement;

import java.beans.IntrospectionException;
import java.util.HashSet;
import java.util.Set;

import org.apache.sis.util.ArgumentChecks;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The Floristic Indicator for moisture.
 *
 */
@Component(I02.NAME)
public class I02 extends AbstractIndicator {

    public static final String NAME = "I02";

    public static final String REMARKS = "Indice floristique d’engorgement";

    /**
     * Set by Spring after construction, so getProtocol returns null on an instance built outside
     * the container.
     */
    @Autowired
    @Qualifier("P02")
    private P02 protocol;

    public I02() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public Set<fr.valdetia.rhomeo.api.process.Process> createProcesses(ProcessContext ctx) {
        ArgumentChecks.ensureNonNull("processContext", ctx);

        // IntrospectionException is checked, so it is wrapped in RhomeoRuntimeException to fit the
        // method signature.
        final Set<Integer> availableSpecies;
        try {
            availableSpecies = I02I06Process.getAvailableSpecies();
        } catch (IntrospectionException ex) {
            throw new RhomeoRuntimeException(ex);
        }
        final TaxonOperator operator = TaxonOperator.getOrCreate(ctx);

        final Set<fr.valdetia.rhomeo.api.process.Process> processes = new HashSet<>();
        // The boolean selects the variant: true groups point values by year and takes their
        // median, false emits one index per tracking point.
        processes.add(new I02I06Process(ctx, this, availableSpecies, ValueType.Humidité, true, operator));
        processes.add(new I02I06Process(ctx, this, availableSpecies, ValueType.Humidité, false, operator));
        processes.add(new AdditionalProcess(protocol.session, this, operator, ValueType.Humidité));
        return processes;
    }

    @Override
    public String getDefaultIndex() {
        return AnnualFloreEngorgement.NAME;
    }

}
