package fr.valdetia.rhomeo.protocol.p09;

import fr.valdetia.rhomeo.api.data.Statement;

import java.util.Objects;

/**
 * Statement class passed to the P09 protocol constructor.
 */
public class P09Statement extends Statement {

    @Override
    public boolean equals(Object obj) {
        // With no fields of its own, a statement is identified by its tracking point and date.
        return obj instanceof P09Statement && Objects.equals(getTrackingPoint(), ((Statement) obj).getTrackingPoint())
                && Objects.equals(getDate(), ((Statement) obj).getDate());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTrackingPoint(), getDate());
    }

}
