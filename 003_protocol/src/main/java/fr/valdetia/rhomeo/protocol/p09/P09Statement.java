package fr.valdetia.rhomeo.protocol.p09;

import fr.valdetia.rhomeo.api.data.Statement;

/**
 * Statement class passed to the P09 protocol constructor.
 */
public class P09Statement extends Statement {

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

}
