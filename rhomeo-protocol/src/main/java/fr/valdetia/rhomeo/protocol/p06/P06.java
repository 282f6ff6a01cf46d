/*
 * Registers the odonata protocol under the name P06 as a Spring component. It binds the protocol
 * to OdonataStatement rows and to the Taxref, odonata habitat and odonata department reference
 * descriptions. A site is accepted only when its odonate type resolves to an OdonateZoneBio entry
 * and the base protocol also accepts it.
 */
package fr.valdetia.rhomeo.protocol.p06;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.data.reference.OdonataDepartmentReferenceDescription;
import fr.valdetia.rhomeo.core.data.reference.OdonataHabitatReferenceDescription;
import fr.valdetia.rhomeo.core.data.reference.TaxrefDescription;
import fr.valdetia.rhomeo.core.list.OdonateZoneBio;
import fr.valdetia.rhomeo.protocol.p06.validation.BehaviorCoverage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class-level BehaviorCoverage constraint is declared with the Warning payload.
 */
@BehaviorCoverage(payload = Warning.class)
@Component(P06.NAME)
public class P06 extends AbstractProtocol {

    public static final String NAME = "P06";
    public static final String REMARKS = "Odonates";

    @Autowired
    public P06(TaxrefDescription ref, OdonataHabitatReferenceDescription habRef, OdonataDepartmentReferenceDescription deptRef) {
        // The name, remarks, statement class and the three reference descriptions are handed to
        // AbstractProtocol in this order.
        super(NAME, REMARKS, OdonataStatement.class,
                ref, habRef, deptRef);
    }

    @Override
    public boolean isCompatible(Site site) {
        // The null check comes first so getOdonateType is never called on a null site. The
        // inherited check runs only after the zone lookup succeeds.
        return site != null  
                && RhomeoCore.getByCode(OdonateZoneBio.class, site.getOdonateType()).isPresent()
                && super.isCompatible(site);
    }

}
