/*
 * Registers the soil fertility floristic indicator as I06, tied to the P02 protocol bean. For a
 * process context it loads the reference species set once, gets the context's TaxonOperator and
 * builds three processes over ValueType.Nutriment that share both: a yearly index, a
 * per-tracking-point index and the additional process. The yearly fertility index is its default.
 */
package fr.valdetia.rhomeo.protocol.p02;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p02.additional.AdditionalProcess;
import fr.valdetia.rhomeo.protocol.p02.index.AnnualFloreFertile;

import java.beans.IntrospectionException;
import java.util.HashSet;
import java.util.Set;

import org.apache.sis.util.ArgumentChecks;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The Floristic Indicator for fertility.
 *
 */
@Component(I06.NAME)
public class I06 extends AbstractIndicator {

    public static final String NAME = "I06";

    public static final String REMARKS = "Indice floristique de fertilité du sol";

    /**
     * Filled by Spring from the bean qualified P02; createProcesses reads its session field, so
     * injection must be complete before processes are built.
     */
    @Autowired
    @Qualifier("P02")
    private P02 protocol;

    public I06() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Same three processes as I02, but computed on ValueType.Nutriment, so the reference values
     * used are fertility values.
     */
    @Override
    public Set<fr.valdetia.rhomeo.api.process.Process> createProcesses(ProcessContext ctx) {
        ArgumentChecks.ensureNonNull("processContext", ctx);

        // The reference species set is loaded once here and shared; IntrospectionException is
        // rethrown unchecked.
        final Set<Integer> availableSpecies;
        try {
            // Uses the reference version selected in the session's data context, else the latest
            // installed one; both I02I06Process instances share this set.
            availableSpecies = I02I06Process.getAvailableSpecies();
        } catch (IntrospectionException ex) {
            throw new RhomeoRuntimeException(ex);
        }
        // Fetched or created for this context and shared by all three processes for reference
        // lookups.
        final TaxonOperator operator = TaxonOperator.getOrCreate(ctx);

        final Set<fr.valdetia.rhomeo.api.process.Process> processes = new HashSet<>();
        // true selects the yearly computation and false the per-tracking-point computation.
        processes.add(new I02I06Process(ctx, this, availableSpecies, ValueType.Nutriment, true, operator));
        processes.add(new I02I06Process(ctx, this, availableSpecies, ValueType.Nutriment, false, operator));
        processes.add(new AdditionalProcess(protocol.session, this, operator, ValueType.Nutriment));
        return processes;
    }

    @Override
    public String getDefaultIndex() {
        // Names the index class that the yearly Nutriment process creates.
        return AnnualFloreFertile.NAME;
    }
}
