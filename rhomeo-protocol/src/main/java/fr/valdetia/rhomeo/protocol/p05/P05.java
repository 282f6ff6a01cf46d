/*
 * Declares the orthoptera protocol as a Spring component registered under NAME. It is built from
 * the taxref and orthoptera indicator reference descriptions, with OrthopteraStatement as its
 * statement type. Site compatibility adds one check ahead of the base class: the site's orthoptera
 * type code must resolve to an OrthoptereZoneBio.
 */
package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReference;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReferenceDescription;
import fr.valdetia.rhomeo.core.data.reference.TaxrefDescription;
import fr.valdetia.rhomeo.core.list.OrthoptereZoneBio;
import fr.valdetia.rhomeo.protocol.validation.IndicatorTaxon;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(P05.NAME)
@IndicatorTaxon(type = OrthopteraIndicatorReference.class, payload = Warning.class)
public class P05 extends AbstractProtocol {

    public static final String NAME = "P05";
    public static final String REMARKS = "Orthoptères";

    @Autowired
    public P05(TaxrefDescription ref,
            OrthopteraIndicatorReferenceDescription oird) {
        super(NAME, REMARKS, OrthopteraStatement.class,
                ref, oird);
    }

    @Override
    public boolean isCompatible(Site site) {
        if (site == null) return false;

        // When the code resolves to no zone, the site is rejected without consulting the base
        // class; the processor later depends on this zone to choose which references count.
        Optional<OrthoptereZoneBio> type = RhomeoCore.getByCode(OrthoptereZoneBio.class, site.getOrthoptereType());
        if (!type.isPresent()) return false;

        return super.isCompatible(site);
    }
}
