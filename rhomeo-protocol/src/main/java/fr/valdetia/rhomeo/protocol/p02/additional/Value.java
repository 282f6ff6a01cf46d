/*
 * Holds one row of counts: a year, a name and eleven integer counts indexed 0 to 10. The numbered
 * getters and setters expose each slot as its own bean property, while allValues() returns the
 * backing array itself, so writing into it changes this object. Equality and hash code depend only
 * on year and name, never on the counts.
 */
package fr.valdetia.rhomeo.protocol.p02.additional;

import fr.valdetia.rhomeo.api.result.AdditionalValue;

import java.util.Objects;

public class Value implements AdditionalValue {

    /**
     * Always eleven slots, fixed in the constructor; the array reference never changes, only its
     * contents.
     */
    private final int[] values;
    private  int year;
    private  String name;

    /**
     * Constructor only used by {@link CSVDecoder}. 
     */
    public Value() {
       // Leaves year 0 and name null until the setters fill them in.
       this(0, null);
    }
    public Value(int year, String name) {
        this.year = year;
        this.name = name;
        this.values = new int[11];
    }
    public int[] allValues() {
        return values;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getYear() {
        return year;
    }
    public void setYear(int year) {
        this.year = year;
    }
    /**
     * Each numbered accessor reads or writes the same array that allValues() returns, so both
     * views always agree.
     */
    public int get0() {
        return values[0];
    }

    public void set0(int value) {
        values[0] = value;
    }

    public int get1() {
        return values[1];
    }

    public void set1(int value) {
        values[1] = value;
    }

    public int get2() {
        return values[2];
    }

    public void set2(int value) {
        values[2] = value;
    }

    public int get3() {
        return values[3];
    }

    public void set3(int value) {
        values[3] = value;
    }

    public int get4() {
        return values[4];
    }

    public void set4(int value) {
        values[4] = value;
    }
    public int get5() {
        return values[5];
    }

    public void set5(int value) {
        values[5] = value;
    }

    public int get6() {
        return values[6];
    }

    public void set6(int value) {
        values[6] = value;
    }

    public int get7() {
        return values[7];
    }

    public void set7(int value) {
        values[7] = value;
    }

    public int get8() {
        return values[8];
    }

    public void set8(int value) {
        values[8] = value;
    }

    public int get9() {
        return values[9];
    }

    public void set9(int value) {
        values[9] = value;
    }
    public int get10() {
        return values[10];
    }

    public void set10(int value) {
        values[10] = value;
    }
    @Override
    public int hashCode() {
        // Combines year and name only, matching equals. In a HashSet, a second Value with the same
        // year and name but different counts is not added.
        int hash = 5;
        hash = 89 * hash + this.year;
        hash = 89 * hash + Objects.hashCode(this.name);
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
        final Value other = (Value) obj;
        if (this.year != other.year) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return true;
    }

}
