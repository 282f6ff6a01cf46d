/*
 * Registers the flora protocol as the Spring bean named P02, with FloreStatement as its statement
 * type and the basin flora and Taxref descriptions as its references.
 */
package fr.valdetia.rhomeo.protocol.p02;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReferenceDescription;
import fr.valdetia.rhomeo.core.data.reference.TaxrefDescription;
import fr.valdetia.rhomeo.protocol.validation.IndicatorTaxon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Flore : relevés floristiques, checked against the flora of the basin (indicator values) and
 * Taxref (ranks).
 */
@Component(P02.NAME)
@IndicatorTaxon(type = FloreBassinReference.class, payload = Warning.class)
public class P02 extends AbstractProtocol {

    public static final String NAME = "P02";
    public static final String REMARKS = "Flore";

    /**
     * Read by the additional processes of I02 and I06, which store their values in the session.
     */
    @Autowired
    Session session;

    @Autowired
    public P02(FloreBassinReferenceDescription flore, TaxrefDescription taxref) {
        // Both reference descriptions come through the constructor, so they are in place before
        // field injection such as the session.
        super(NAME, REMARKS, FloreStatement.class, flore, taxref);
    }
}
