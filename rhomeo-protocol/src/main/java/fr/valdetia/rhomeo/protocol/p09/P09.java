/*
 * Defines the protocol bean "P09" that I13 injects by qualifier. It uses P09Statement as its
 * statement type, declares no reference descriptions, and carries the @Impacting crop-exclusion
 * constraint.
 */
package fr.valdetia.rhomeo.protocol.p09;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Pressions des pratiques agricoles
 *
 */
@Component(P09.NAME)
@Impacting
public class P09 extends AbstractProtocol {

    public static final String NAME = "P09";

    public static final String REMARKS = "Pression de pratiques agricoles";

    private List<Integer> lastTypes;

    public P09() {
        super(NAME, REMARKS, P09Statement.class, new ReferenceDescription[0]);
    }
}
