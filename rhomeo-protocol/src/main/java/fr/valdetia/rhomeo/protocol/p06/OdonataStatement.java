/*
 * Models one odonata observation as JavaFX properties that editors can bind to, with bean getters
 * and setters over the same properties. The getters carry the validation rules: the species code
 * must match a Taxref cd_nom whose order is odonata, the habitat must be non-blank and match a
 * Habitat code, and the behavior must match a Behavior code. A listener on the habitat property
 * strips leading zeros from every value it receives, including the one passed to the full
 * constructor. Equality compares species code, habitat, tracking point, date and behavior.
 */
package fr.valdetia.rhomeo.protocol.p06;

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
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class OdonataStatement extends Statement {

    /**
     * An unset species code reads as 0, the default of SimpleIntegerProperty.
     */
    private final IntegerProperty cd_nomProperty = new SimpleIntegerProperty(this, "cd_nomProperty");
    private final StringProperty habitatProperty = new SimpleStringProperty(this, "habitatProperty");
    /**
     * Starts at the code of Behavior.OTH rather than 0, so a statement whose behavior was never
     * set still holds a Behavior code.
     */
    private final IntegerProperty behaviorProperty = new SimpleIntegerProperty(this, "behavior", Behavior.OTH.getCode());
    private final StringProperty OrganismeProperty = new SimpleStringProperty(this, "organisme");
    private final StringProperty ObservationProperty = new SimpleStringProperty(this, "observation");
    /**
     * Coordinates are kept as raw strings, with no parsing or range check in this class.
     */
    private final StringProperty CoordxProperty = new SimpleStringProperty(this, "coordx");
    private final StringProperty CoordyProperty = new SimpleStringProperty(this, "coordy");
    private final StringProperty Coordx2Property = new SimpleStringProperty(this, "coordx2");
    private final StringProperty Coordy2Property = new SimpleStringProperty(this, "coordy2");

    /**
     * Empty constructor.
     */
    public OdonataStatement() {
        super();
        // Registered once per instance, so every later habitat value, whether from setHabitat or a
        // binding, goes through the zero-stripping listener.
        this.habitatProperty.addListener(OdonataStatement::habitatChanged);
    }

    /**
     * Create a statement with the given values.
     *
     * @param trackingPoint
     * @param date
     * @param remarks
     * @param speciesName
     * @param habitat
     */
    public OdonataStatement(final String trackingPoint, final LocalDate date, final String remarks,
            final int speciesName, final String habitat) {
        super(trackingPoint, date, remarks);
        this.cd_nomProperty.set(speciesName);
        // The listener is added before the habitat is set so that the constructor value is
        // normalised too: "01" is stored as "1". Swapping the two lines would keep the leading
        // zero.
        this.habitatProperty.addListener(OdonataStatement::habitatChanged);
        this.habitatProperty.set(habitat);
    }

    public IntegerProperty cd_nomProperty() {
        return this.cd_nomProperty;
    }

    public void setCd_nom(final int speciesName) {
        this.cd_nomProperty.set(speciesName);
    }

    /**
     * Get the representative code of the species.
     *
     * @return a code representing a species.
     */
    @NotNull
    @RefersTo(type = Taxref.class, property = "cd_nom", filterClass = OdonataOnly.class)
    @DeterminedSpecies(payload = Warning.class)
    public int getCd_nom() {
        // The annotations above drive validation: the code must be a Taxref cd_nom accepted by
        // OdonataOnly, and DeterminedSpecies reports with the Warning payload.
        return this.cd_nomProperty.get();
    }

    public StringProperty OrganismeProperty() {
        return this.OrganismeProperty;
    }

    public void setOrganisme(final String organisme) {
        this.OrganismeProperty.set(organisme);
    }

    @Override
    public String getOrganisme() {
        return this.OrganismeProperty.get();
    }

    public StringProperty ObservationProperty() {
        return this.ObservationProperty;
    }

    public void setObservation(final String observation) {
        this.ObservationProperty.set(observation);
    }

    @Override
    public String getObservation() {
        return this.ObservationProperty.get();
    }

    public StringProperty CoordxProperty() {
        return this.CoordxProperty;
    }

    public void setCoordx(final String coordx) {
        this.CoordxProperty.set(coordx);
    }

    @Override
    public String getCoordx() {
        return this.CoordxProperty.get();
    }

    public StringProperty CoordyProperty() {
        return this.CoordyProperty;
    }

    public void setCoordy(final String coordy) {
        this.CoordyProperty.set(coordy);
    }

    @Override
    public String getCoordy() {
        return this.CoordyProperty.get();
    }
    
    public StringProperty Coordx2Property() {
        return this.Coordx2Property;
    }

    public void setCoordx2(final String coordx2) {
        this.Coordx2Property.set(coordx2);
    }

    public String getCoordx2() {
        return this.Coordx2Property.get();
    }
    public StringProperty Coordy2Property() {
        return this.Coordy2Property;
    }

    public void setCoordy2(final String coordy2) {
        this.Coordy2Property.set(coordy2);
    }

    public String getCoordy2() {
        return this.Coordy2Property.get();
    }
    public StringProperty habitatProperty() {
        return this.habitatProperty;
    }

    public void setHabitat(final String habitat) {
        this.habitatProperty.set(habitat);
    }

    /**
     * Runs on the value after zero stripping, so a habitat entered as "0" is stored as "" and
     * fails NotBlank.
     */
    @NotBlank(message = "L'habitat doit être renseigné")
    @RefersTo(type = Habitat.class, property = "code")
    public String getHabitat() {
        return this.habitatProperty.get();
    }

    public IntegerProperty behaviorProperty() {
        return this.behaviorProperty;
    }

    public void setBehavior(final int behavior) {
        this.behaviorProperty.set(behavior);
    }

    @RefersTo(type = Behavior.class, property = "code")
    public int getBehavior() {
        return this.behaviorProperty.get();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OdonataStatement other = (OdonataStatement) obj;
        // Objects.equals boxes the int species code. Behavior is also compared, so two sightings
        // that differ only in behavior are not equal.
        return Objects.equals(this.getCd_nom(), other.getCd_nom())
                && Objects.equals(this.getHabitat(), other.getHabitat())
                && Objects.equals(this.getTrackingPoint(), other.getTrackingPoint())
                && Objects.equals(this.getDate(), other.getDate())
                && this.getBehavior() == other.getBehavior();
    }

    @Override
    public int hashCode() {
        // Behavior is left out of the hash. Every hashed field is also compared in equals, so
        // equal statements still get equal hashes.
        Integer hash = 7;
        hash = 37 * hash + Objects.hashCode(this.getDate());
        hash = 37 * hash + Objects.hashCode(this.getTrackingPoint());
        hash = 37 * hash + Objects.hashCode(this.getCd_nom());
        hash = 37 * hash + Objects.hashCode(this.getHabitat());
        return hash;
    }

    private static void habitatChanged(final ObservableValue<? extends String> obs, final String oldValue, final String newValue) {
        // Null values are ignored. Writing back from inside the listener fires it again with the
        // shorter value, so all leading zeros are removed one at a time: "007" becomes "07", then
        // "7". The WritableValue check is needed because the listener only receives an
        // ObservableValue.
        if (newValue != null && newValue.startsWith("0") && obs instanceof WritableValue) {
            ((WritableValue) obs).setValue(newValue.substring(1));
        }
    }

    /**
     * Used as the filterClass of the cd_nom reference, so only Taxref entries of the odonata order
     * are valid choices.
     */
    public static class OdonataOnly implements Predicate<Taxref> {

        @Override
        public boolean test(Taxref t) {
            // The order name is matched case-insensitively, and a null order gives false.
            return "odonata".equalsIgnoreCase(t.getOrdre());
        }

    }

}
