package fr.valdetia.rhomeo.protocol.p08;

import fr.valdetia.rhomeo.api.data.Statement;

import java.util.Objects;

/**
 * Statement type for P08. It declares no data fields of its own.
 */
public class P08Statement extends Statement {

    public P08Statement() {
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // With no fields of its own, a statement is identified by its tracking point and date.
        return obj instanceof P08Statement && Objects.equals(getTrackingPoint(), ((Statement) obj).getTrackingPoint())
                && Objects.equals(getDate(), ((Statement) obj).getDate());
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(getTrackingPoint(), getDate());
    }

}
