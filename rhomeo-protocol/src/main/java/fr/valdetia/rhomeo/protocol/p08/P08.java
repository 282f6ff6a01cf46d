/*
 * Registers protocol P08 as a Spring component under its name, with its remarks and P08Statement
 * as its statement type.
 */
package fr.valdetia.rhomeo.protocol.p08;

import fr.valdetia.rhomeo.api.data.AbstractProtocol;

import org.springframework.stereotype.Component;

@Component(P08.NAME)
public class P08 extends AbstractProtocol {
    
    public static final String NAME = "P08";
    public static final String REMARKS = "Pression de l'artificialisation";
    
    public P08() {
        super(NAME,REMARKS,P08Statement.class);
    }
}
