package fr.valdetia.rhomeo.protocol.p08;

import fr.valdetia.rhomeo.api.data.Statement;

/**
 * Statement type for P08. It declares no data fields of its own.
 */
public class P08Statement extends Statement {

    public P08Statement() {
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return 0;
    }

}
