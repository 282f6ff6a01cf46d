/*
 * Spring bean named P04 that registers P04Statement as the statement type and passes no reference
 * descriptions to the base class.
 */
package fr.valdetia.rhomeo.protocol.p04;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;

import org.springframework.stereotype.Component;

/**
 * Analyses de sol par habitat. Its statements carry no tracking point: each one is a habitat
 * and a year.
 */
@Component(P04.NAME)
public class P04 extends AbstractProtocol {

    public static final String NAME = "P04";
    public static final String REMARKS = "Analyses de sol";

    public P04() {
        super(NAME, REMARKS, P04Statement.class);
    }
}
