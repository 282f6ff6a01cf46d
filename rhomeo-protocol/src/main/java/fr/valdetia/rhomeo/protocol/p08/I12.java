/*
 * Declares the I12 indicator as a Spring bean bound to the P08 protocol and wires its index beans.
 * Each call to createProcesses builds one I12Process around the given context and this indicator.
 * The session then fills that process's dependencies before it is returned.
 */
package fr.valdetia.rhomeo.protocol.p08;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p08.index.ArtifBV;
import fr.valdetia.rhomeo.protocol.p08.index.ArtifSite;
import fr.valdetia.rhomeo.protocol.p08.index.DenseBV;
import fr.valdetia.rhomeo.protocol.p08.index.DenseSite;
import fr.valdetia.rhomeo.protocol.p08.index.PDenseBV;
import fr.valdetia.rhomeo.protocol.p08.index.PDenseSite;
import fr.valdetia.rhomeo.protocol.p08.index.TDenseBV;
import fr.valdetia.rhomeo.protocol.p08.index.TDenseSite;
import fr.valdetia.rhomeo.protocol.p08.index.UrbaBV;
import fr.valdetia.rhomeo.protocol.p08.index.UrbaSite;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Bean name equals NAME. The index SPIs below are package-visible so I12Process can read them
 * directly, as indicator.artifSiteSpi and so on.
 */
@Component(I12.NAME)
public class I12 extends AbstractIndicator {
    
    public static final String NAME = "I12";
    public static final String REMARKS = "Pression de l’artificialisation";
    
    /**
     * The qualifier picks the P08 bean when several Protocol beans exist, and getProtocol returns
     * it.
     */
    @Autowired @Qualifier("P08") private Protocol protocol;
    @Autowired private Session session;
    
    /**
     * The ten index beans come in five BV and Site pairs, one pair per index family.
     */
    @Autowired ArtifBV artifBvSpi;
    @Autowired ArtifSite artifSiteSpi;
    
    @Autowired DenseBV denseBvSpi;
    @Autowired DenseSite denseSiteSpi;
    
    @Autowired PDenseBV pdenseBvSpi;
    @Autowired PDenseSite pdenseSiteSpi;
    
    @Autowired TDenseBV tdenseBvSpi;
    @Autowired TDenseSite tdenseSiteSpi;
    
    @Autowired UrbaBV urbaBvSpi;
    @Autowired UrbaSite urbaSiteSpi;
    
    public I12() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public Set<fr.valdetia.rhomeo.api.process.Process> createProcesses(ProcessContext ctx) 
    {
        final I12Process process = new I12Process(ctx, this);
        // The process is built with new, not by Spring, so its dependencies are filled through the
        // session before anyone can run it.
        session.injectDependencies(process);
        // Each call yields exactly one new process, in an unmodifiable set.
        return Collections.singleton(process);
    }
    
    /**
     * ArtifBV is the index shown by default for this indicator.
     */
    @Override
    public String getDefaultIndex()
    {
        return ArtifBV.NAME;
    }
}
