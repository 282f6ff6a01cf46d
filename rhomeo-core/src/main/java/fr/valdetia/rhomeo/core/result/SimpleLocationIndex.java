/*
 * Turns an Index into a CSV row that adds the tracking point's name as a location to the name,
 * year and value taken by the parent.
 */
package fr.valdetia.rhomeo.core.result;

import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.TrackingPointIndex;

public class SimpleLocationIndex extends SimpleYearIndex {
    private String location;

    public SimpleLocationIndex() {
    }

    public SimpleLocationIndex(Index source) {
        super(source);
        // Other indices get a null location, so a file mixing both kinds leaves that column empty
        // for them.
        if (source instanceof TrackingPointIndex) {
            location = ((TrackingPointIndex) source).getPoint().getName();
        } else {
            this.location = null;
        }
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "SimpleLocationIndex{" + "name=" + name + ", year=" + year + ", location=" + location + ", value=" + value + '}';
    }
}
