/*
 * Indicator wiring a single P04Process that keeps analyses with positive COT and PT and passes
 * each one straight to the PT index factory.
 */
package fr.valdetia.rhomeo.protocol.p04;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Phosphore total : the PT of each analysis whose COT and PT are given, per habitat and year.
 */
@Component(I07.NAME)
public class I07 extends AbstractIndicator {

    public static final String NAME = "I07";
    public static final String REMARKS = "Quantité de phosphore total";

    @Autowired
    @Qualifier(P04.NAME)
    private Protocol protocol;

    @Autowired
    PtIndexSpi ptIndexSpi;

    public I07() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public String getDefaultIndex() {
        // Given as a literal rather than a constant, so it must be kept equal by hand to the name
        // of the PT index.
        return "PT";
    }

    @Override
    public Set<Process> createProcesses(ProcessContext ctx) {
        // COT is only tested here, never used in the value; an analysis with PT but no COT gives
        // no index.
        return Collections.singleton(new P04Process(ctx, this, st -> st.getCot() > 0 && st.getPt() > 0, ptIndexSpi::createIndex));
    }
}
