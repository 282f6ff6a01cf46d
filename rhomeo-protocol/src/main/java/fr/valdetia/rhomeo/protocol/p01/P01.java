/*
 * Registers the P01 protocol as a Spring bean named P01, the name I01 injects it by, with
 * PedologyStatement as its statement type.
 */
package fr.valdetia.rhomeo.protocol.p01;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;

import org.springframework.stereotype.Component;

/**
 * Pédologie : description des horizons du sol de chaque point de suivi. No reference table, only
 * code lists.
 */
@Component(P01.NAME)
public class P01 extends AbstractProtocol {

    public static final String NAME = "P01";
    public static final String REMARKS = "Pédologie";

    public P01() {
        super(NAME, REMARKS, PedologyStatement.class);
    }
}
