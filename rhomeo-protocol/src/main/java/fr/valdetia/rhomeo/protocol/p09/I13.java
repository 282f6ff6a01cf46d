/*
 * Registers the agricultural-practice pressure indicator as the Spring bean "I13", tied to the
 * protocol bean qualified "P09". For each process context it builds one I13Process, passes it to
 * session.injectDependencies, and returns it as a one-element set. That process later reads this
 * indicator's package-visible agriSiteSpi and agriBvSpi fields to build its two yearly indexes,
 * with AgriBV reported as the default.
 */
package fr.valdetia.rhomeo.protocol.p09;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p09.index.AgriBV;
import fr.valdetia.rhomeo.protocol.p09.index.AgriSite;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(I13.NAME)
public class I13 extends AbstractIndicator {

    public static final String NAME = "I13";

    public static final String REMARKS = "Pression des pratiques agricoles";

    @Autowired
    private Session session;

    /**
     * Protocol {@code fr.valdetia.rhomeo.protocol.p09.P09}.
     */
    @Autowired
    @Qualifier("P09")
    private Protocol protocol;

    /**
     * Package-visible so I13Process can reach both index providers through its indicator
     * reference; AgriBV and AgriSite in turn inject this bean by name, so the beans reference each
     * other.
     */
    @Autowired
    AgriBV agriBvSpi;

    @Autowired
    AgriSite agriSiteSpi;

    public I13() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public Set<Process> createProcesses(final ProcessContext ctx) {
        final I13Process process = new I13Process(ctx, this);
        session.injectDependencies(process);
        return Collections.singleton((Process) process);
    }

    @Override
    public String getDefaultIndex() {
        return AgriBV.NAME;
    }
}
