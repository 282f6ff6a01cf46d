/*
 * Indicator wiring a single P04Process: its filter keeps analyses with positive humine and acids,
 * and its mapper divides the two into one humification index per analysis.
 */
package fr.valdetia.rhomeo.protocol.p04;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Taux d'humification : humine / acides of each analysis whose humine and acids are given, per
 * habitat and year.
 */
@Component(I04.NAME)
public class I04 extends AbstractIndicator {

    public static final String NAME = "I04";
    public static final String REMARKS = "Taux d'humification";

    @Autowired
    @Qualifier(P04.NAME)
    private Protocol protocol;

    @Autowired
    HumificationIndexSpi humificationSpi;

    public I04() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public String getDefaultIndex() {
        return HumificationIndexSpi.NAME;
    }

    @Override
    public Set<Process> createProcesses(ProcessContext ctx) {
        // Requiring acids above 0 keeps the divisor from ever being zero; e.g. humine 3.0 and
        // acids 2.0 give 1.5. The tracking point is made from the analysis's habitat and year,
        // since P04 statements carry none.
        return Collections.singleton(new P04Process(ctx, this, st -> st.getHumine() > 0 && st.getAcids() > 0,
                st -> humificationSpi.createIndex(st.getHumine() / st.getAcids(), new TrackingPoint(st.getHabitat(), st.getYear()))));
    }
}
