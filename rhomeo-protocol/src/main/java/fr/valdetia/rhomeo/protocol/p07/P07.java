/*
 * Defines the amphibian protocol as a Spring component, tying the P07Statement record type to the
 * three reference descriptions that Spring injects into its constructor.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.core.data.reference.TaxrefDescription;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Description du protocole Amphibiens.
 *
 */
@Component(P07.NAME)
public class P07 extends AbstractProtocol {

    /**
     * Serves as both the bean name and the protocol name, and I11 selects this bean through the
     * matching qualifier "P07".
     */
    public static final String NAME = "P07";

    public static final String REMARKS = "Amphibiens";

    /**
     * Spring requires a bean for each of the three descriptions, so context startup fails if any
     * is absent.
     */
    @Autowired
    public P07(final TaxrefDescription taxref, final AmpByCountyDescription ampByCounty, final ShfDescription shf) {
        // References declared for P07: taxonomy, amphibians by county, and the list from
        // ShfDescription.
        super(
                NAME,
                REMARKS,
                P07Statement.class,
                new ReferenceDescription[]{
                    taxref,
                    ampByCounty,
                    shf
                }
        );
    }
}
