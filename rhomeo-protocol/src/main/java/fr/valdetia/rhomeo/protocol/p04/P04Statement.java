/*
 * Holds one P04 soil record as JavaFX properties: a year, a habitat and four measures (humine,
 * acids, pt, cot). Bean getters and setters and the property accessors all read and write the same
 * property objects, so UI bindings and bean validation see one shared state. Validation is
 * declared by annotations: the year range and the required habitat are set on the getters, and the
 * class-level @P04Validation is checked by P04Validator across the measures. Equality and hashing
 * use only year and habitat.
 */
package fr.valdetia.rhomeo.protocol.p04;

import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.data.Warning;

import java.time.LocalDate;
import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.Range;

@P04Validation
public class P04Statement extends Statement {

    /**
     * The year is validated through getYear, so the range check sees whatever was last set here or
     * through the bound property.
     */
    private final SimpleIntegerProperty year = new SimpleIntegerProperty();
    private final SimpleStringProperty habitatProperty = new SimpleStringProperty();
    private final SimpleDoubleProperty humineProperty = new SimpleDoubleProperty();
    private final SimpleDoubleProperty acidsProperty = new SimpleDoubleProperty();
    private final SimpleDoubleProperty ptProperty = new SimpleDoubleProperty();
    private final SimpleDoubleProperty cotProperty = new SimpleDoubleProperty();

    /**
     * Prefills the inherited date with the current day, so a fresh record starts dated rather than
     * empty.
     */
    public P04Statement() {
        this.date.set(LocalDate.now());
    }

    /**
     * Bounds are inclusive: 2000 and 2100 pass and 1999 fails. A failure carries the Warning
     * payload instead of having no payload.
     */
    @Range(min = 2000, max = 2100, payload = Warning.class,
            message = "L'année saisie n'appartient pas au 21\u1d49 siècle")
    public int getYear() {
        return year.get();
    }

    /**
     * NotBlank rejects null, the empty string and whitespace-only text.
     */
    @NotBlank(message = "Un habitat doit être saisi")
    public String getHabitat() {
        return habitatProperty.get();
    }

    /**
     * The measures have no constraint of their own; whether they are positive is checked in pairs
     * by P04Validator at class level.
     */
    public double getHumine() {
        return humineProperty.get();
    }

    public double getAcids() {
        return acidsProperty.get();
    }

    public double getPt() {
        return ptProperty.get();
    }

    public double getCot() {
        return cotProperty.get();
    }

    public void setYear(int year) {
        this.year.set(year);
    }

    public void setHabitat(String habitat) {
        this.habitatProperty.set(habitat);
    }

    public void setHumine(double humine) {
        this.humineProperty.set(humine);
    }

    public void setAcids(double acids) {
        this.acidsProperty.set(acids);
    }

    public void setPt(double pt) {
        this.ptProperty.set(pt);
    }

    public void setCot(double cot) {
        this.cotProperty.set(cot);
    }

    public IntegerProperty yearProperty() {
        return year;
    }

    public StringProperty habitatProperty() {
        return habitatProperty;
    }

    public DoubleProperty humineProperty() {
        return humineProperty;
    }

    public DoubleProperty acidsProperty() {
        return acidsProperty;
    }

    public SimpleDoubleProperty ptProperty() {
        return ptProperty;
    }

    public SimpleDoubleProperty cotProperty() {
        return cotProperty;
    }

    @Override
    public boolean equals(Object obj) {
        // Only year and habitat are compared, so two records with the same year and habitat but
        // different measures count as equal. Objects.equals lets a null habitat match another null
        // habitat.
        if (obj instanceof P04Statement) {
            P04Statement other = (P04Statement) obj;
            return this.year.get() == other.year.get()
                    && Objects.equals(habitatProperty.get(), other.habitatProperty.get());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: with a null habitat the hash is just the year, otherwise year plus 7
        // times the habitat hash (for example 2015 + 7 * h), wrapping on int overflow.
        return habitatProperty.get() == null ? this.year.get()
                : this.year.get() + 7 * this.habitatProperty.get().hashCode();
    }

}
