/*
 * Holds an index's descriptor title, its year and its value as bean properties, the row shape
 * ResultWriter encodes when no selected index has a tracking point; SimpleLocationIndex extends it
 * with a location.
 */
package fr.valdetia.rhomeo.core.result;

import fr.valdetia.rhomeo.api.result.Index;

public class SimpleYearIndex {
    protected String name;
    protected int year;
    protected Number value;

    public SimpleYearIndex() {
    }

    /**
     * Only this package and subclasses can build from an Index; the value keeps the source's
     * Number type unchanged.
     */
    protected SimpleYearIndex(Index source) {
        this.name = source.getSpi().getTitle();
        this.year = source.getYear();
        this.value = source.getValue();
    }

    public String getName() {
        return name;
    }

    public int getYear() {
        return year;
    }

    public Number getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "SimpleYearIndex{" + "name=" + name + ", year=" + year + ", value=" + value + '}';
    }
}
