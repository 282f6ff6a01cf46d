/*
 * Matches statements whose tracking point and date equal a stored name and date. Filters are
 * ordered by name then date, compared by value in equals and hashCode, and written as a name
 * string followed by a date through the RhomeoCore date helpers.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.core.RhomeoCore;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.util.Objects;
import java.util.function.Predicate;

public class ByNameAndDateFilter implements Predicate<Statement>, Comparable<ByNameAndDateFilter> ,Externalizable{

    protected static final long serialVersionUID = 1L;

    protected String name;
    protected LocalDate date;

    /**
     * Public no-argument constructor required by Externalizable, which creates an empty instance
     * and then calls readExternal.
     */
    public ByNameAndDateFilter() {
    }

    public ByNameAndDateFilter(String name, LocalDate date) {
        this.name = name;
        this.date = date;
    }

    @Override
    public boolean test(Statement t) {
        // Objects.equals makes a null name match only a null tracking point.
        if (!Objects.equals(name, t.getTrackingPoint())) {
            return false;
        }

        // Date matching is delegated to RhomeoCore.checkEquality once the names agree.
        return RhomeoCore.checkEquality(date, t.getDate());
    }

    public String getName() {
        return name;
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public int compareTo(ByNameAndDateFilter o) {
        // The name decides the order; the date only breaks ties between equal names.
        final int nameComparison = getName().compareTo(o.getName());
        if (nameComparison != 0) {
            return nameComparison;
        }

        return getDate().compareTo(o.getDate());
    }


    @Override
    public int hashCode() {
        int hash = 3;
        hash = 61 * hash + Objects.hashCode(this.name);
        hash = 61 * hash + Objects.hashCode(this.date);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ByNameAndDateFilter other = (ByNameAndDateFilter) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        // Both null counts as equal through ==; otherwise both dates must be present and isEqual
        // must return true.
        return this.date == other.date || (this.date != null && other.date != null && this.date.isEqual(other.date));
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Fields are written as name then date, and readExternal must read them back in the same
        // order.
        out.writeUTF(name == null ? "" : name);
        RhomeoCore.writeDate(date, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.name = in.readUTF();
        this.date = RhomeoCore.readDate(in);
    }
}
