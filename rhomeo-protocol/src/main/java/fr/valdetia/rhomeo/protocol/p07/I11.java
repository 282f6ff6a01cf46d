/*
 * Spring-registered I11 indicator tied to protocol P07. It holds the index providers and reference
 * descriptions that I2paProcess reads through package access, and it builds three processes for
 * each computation. The Simpson and stenotypy processes produce partial indices, and the I2PA
 * process combines them with a per-year bonus into the final I11 index.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.list.HumidZoneType;
import fr.valdetia.rhomeo.protocol.TaxonOperator;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Intégrité biologique d'un milieu aquatique vis-à-vis des amphibiens.
 *
 */
@Component(I11.NAME)
public class I11 extends AbstractIndicator {

    public static final String NAME = "I11";

    public static final String REMARKS = "Intégrité du peuplement d’amphibiens";

    @Autowired
    @Qualifier("P07")
    private Protocol protocol;

    @Autowired
    SimpsonSpi simpsonSpi;

    @Autowired
    SBSpi sbSpi;

    @Autowired
    SRSpi srSpi;

    @Autowired
    I2PASpi i2paSpi;

    @Autowired
    ShfDescription shfDescription;

    @Autowired
    AmpByCountyDescription ampDescription;

    public I11() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public Set<fr.valdetia.rhomeo.api.process.Process> createProcesses(ProcessContext ctx) {
        // All three processes receive this same TaxonOperator, so they read the same statement
        // list and cd_ref lookups.
        final TaxonOperator op = TaxonOperator.getOrCreate(ctx);
        final SimpsonProcess simpsonProcess = new SimpsonProcess(this, op);
        final StenoProcess steneoProcess = new StenoProcess(this, op);
        // The I2PA process receives the other two because it reads their results, so all three are
        // returned together.
        final I2paProcess i2paProcess = new I2paProcess(this, op, steneoProcess, simpsonProcess);
        final Set<fr.valdetia.rhomeo.api.process.Process> processes = new HashSet<>(3);
        processes.add(simpsonProcess);
        processes.add(steneoProcess);
        processes.add(i2paProcess);
        return processes;
    }

    @Override
    public String getDefaultIndex() {
        return NAME;
    }

    @Override
    public Set<String> getZoneTypeCodes() {
        final Set<String> result = new HashSet<>();
        // Every HumidZoneType code is listed, so the indicator applies to any zone type.
        for (HumidZoneType type : HumidZoneType.values()) {
            result.add(type.getCode());
        }
        return result;
    }
}
