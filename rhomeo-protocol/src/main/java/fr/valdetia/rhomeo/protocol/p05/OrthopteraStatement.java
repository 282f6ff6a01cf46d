/*
 * One orthoptera observation, adding a species code (cd_nom) in an IntegerProperty to the tracking
 * point, date and remarks inherited from Statement. Validation annotations on getCd_nom link the
 * code to Taxref entries filtered by OrthopteraOnly and flag the species determination with a
 * Warning payload. Equality and hashing combine species, tracking point and date, so the same
 * species recorded at the same point on the same day counts as a duplicate.
 */
package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.data.reference.Taxref;
import fr.valdetia.rhomeo.protocol.validation.DeterminedSpecies;

import java.time.LocalDate;
import java.util.Objects;
import java.util.function.Predicate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.validation.constraints.NotNull;

public class OrthopteraStatement extends Statement {

    private final IntegerProperty cd_nomProperty = new SimpleIntegerProperty();

    /**
     * The species code keeps the SimpleIntegerProperty default of 0 until it is set.
     */
    public OrthopteraStatement() {
    }

    /**
     * speciesName is the numeric cd_nom code, not a text name.
     */
    public OrthopteraStatement(String trackingPoint, LocalDate date, String remarks,
            int speciesName) {
        super(trackingPoint, date, remarks);
        this.cd_nomProperty.set(speciesName);
    }

    public IntegerProperty cd_nomProperty() {
        return cd_nomProperty;
    }

    public void setCd_nom(int speciesName) {
        this.cd_nomProperty.set(speciesName);
    }

    @NotNull
    @RefersTo(type = Taxref.class, property = "cd_nom", filterClass = OrthopteraOnly.class)
    @DeterminedSpecies(payload = Warning.class)
    public int getCd_nom() {
        return cd_nomProperty.get();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class is compared, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OrthopteraStatement other = (OrthopteraStatement) obj;
        return (Objects.equals(this.getCd_nom(), other.getCd_nom())
                && Objects.equals(this.getTrackingPoint(), other.getTrackingPoint())
                && Objects.equals(this.getDate(), other.getDate()));
    }

    @Override
    public int hashCode() {
        // Mixes date, tracking point and species in that order with multiplier 37, wrapping on int
        // overflow. It uses the same three fields as equals.
        Integer hash = 7;
        hash = 37 * hash + Objects.hashCode(this.getDate());
        hash = 37 * hash + Objects.hashCode(this.getTrackingPoint());
        hash = 37 * hash + Objects.hashCode(this.getCd_nom());
        return hash;
    }

    public static class OrthopteraOnly implements Predicate<Taxref> {

        @Override
        public boolean test(Taxref t) {
            // The match ignores case, so "Orthoptera" passes. Calling on the constant returns
            // false for a null order instead of throwing.
            return "orthoptera".equalsIgnoreCase(t.getOrdre());
        }
    }
}
