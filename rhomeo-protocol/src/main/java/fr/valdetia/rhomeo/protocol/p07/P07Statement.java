/*
 * JavaFX-property bean for one amphibian record: each getter and setter reads or writes its
 * property, and the property accessors let views bind to the same values. Validation annotations
 * sit on the getters: the species must refer to a Taxref amphibian and be determined, the habitat
 * must be a HabitatAmp code, and a count below 1 is reported with the Warning payload.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.data.reference.Taxref;
import fr.valdetia.rhomeo.protocol.validation.DeterminedSpecies;

import java.util.Objects;
import java.util.function.Predicate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.Min;

/**
 * One amphibian observation: the species, the number of individuals counted and the habitat
 * ({@link HabitatAmp} code). Equality covers species, number, habitat, tracking point and date.
 */
public class P07Statement extends Statement {

    private final IntegerProperty cd_nomProperty = new SimpleIntegerProperty(this, "cd_nom");
    /**
     * Starts at 1, so a new record counts one individual until set, while cd_nom starts at 0.
     */
    private final IntegerProperty numberProperty = new SimpleIntegerProperty(this, "number", 1);
    private final StringProperty habitatAmpProperty = new SimpleStringProperty(this, "habitatAmp");
    /**
     * The second coordinates are kept as text, with no validation annotation.
     */
    private final StringProperty coordx2Property = new SimpleStringProperty(this, "coordx2");
    private final StringProperty coordy2Property = new SimpleStringProperty(this, "coordy2");

    public P07Statement() {
        super();
    }

    /**
     * filterClass limits the Taxref entries this code may refer to to those AmphibiaOnly accepts.
     */
    @RefersTo(type = Taxref.class, property = "cd_nom", filterClass = AmphibiaOnly.class)
    @DeterminedSpecies(payload = Warning.class)
    public int getCd_nom() {
        return cd_nomProperty.get();
    }

    public void setCd_nom(final int cdNom) {
        cd_nomProperty.set(cdNom);
    }

    public IntegerProperty cd_nomProperty() {
        return cd_nomProperty;
    }

    /**
     * @return The number of individuals counted.
     */
    @Min(value = 1, payload = Warning.class)
    public int getNumber() {
        return numberProperty.get();
    }

    public void setNumber(final int number) {
        numberProperty.set(number);
    }

    public IntegerProperty numberProperty() {
        return numberProperty;
    }

    @RefersTo(type = HabitatAmp.class, property = "code")
    public String getHabitatAmp() {
        return habitatAmpProperty.get();
    }

    public void setHabitatAmp(final String habitat) {
        habitatAmpProperty.set(habitat);
    }

    public StringProperty habitatAmpProperty() {
        return habitatAmpProperty;
    }

    public String getCoordx2() {
        return coordx2Property.get();
    }

    public void setCoordx2(final String x) {
        coordx2Property.set(x);
    }

    public String getCoordy2() {
        return coordy2Property.get();
    }

    public void setCoordy2(final String y) {
        coordy2Property.set(y);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a P07Statement.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final P07Statement o = (P07Statement) obj;
        // The second coordinates are not compared, so two records that differ only in them are
        // equal.
        return getCd_nom() == o.getCd_nom() && getNumber() == o.getNumber() && Objects.equals(getHabitatAmp(), o.getHabitatAmp())
                && Objects.equals(getTrackingPoint(), o.getTrackingPoint()) && Objects.equals(getDate(), o.getDate());
    }

    @Override
    public int hashCode() {
        // Built from exactly the fields equals compares, so equal records always hash alike.
        return Objects.hash(getCd_nom(), getNumber(), getHabitatAmp(), getTrackingPoint(), getDate());
    }

    /**
     * Keeps only Taxref entries of the amphibian orders (Anura, Urodela or Caudata), ignoring case.
     */
    public static class AmphibiaOnly implements Predicate<Taxref> {

        @Override
        public boolean test(Taxref t) {
            // A null order fails all three tests, so such entries are excluded.
            return "anura".equalsIgnoreCase(t.getOrdre()) || "urodela".equalsIgnoreCase(t.getOrdre()) || "caudata".equalsIgnoreCase(t.getOrdre());
        }
    }
}
