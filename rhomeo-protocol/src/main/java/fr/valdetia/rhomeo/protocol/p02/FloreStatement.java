/*
 * Holds one flora observation at a tracking point as JavaFX properties, so fields can be bound and
 * edited in place while the getters expose plain values. The annotated getters carry the
 * validation rules: physionomy and abundance must be non-blank and refer to entries of their code
 * lists, and the species number must exist in the basin flora reference. equals and hashCode let
 * statements be compared and grouped by content, and they read the values through the getters, so
 * both always reflect the current property contents.
 */
package fr.valdetia.rhomeo.protocol.p02;

import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;
import fr.valdetia.rhomeo.protocol.p02.list.AbundanceFlore;
import fr.valdetia.rhomeo.protocol.p02.list.PhysionomyFlore;
import fr.valdetia.rhomeo.protocol.p02.validation.DeterminedFloreSpecies;

import java.time.LocalDate;
import java.util.Objects;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.hibernate.validator.constraints.NotBlank;

public class FloreStatement extends Statement {
    /**
     * String properties start as null until set, so a statement built with the no-arg constructor
     * fails the blank checks on physionomy and abundance.
     */
    private final StringProperty physionomyProperty = new SimpleStringProperty();
    /**
     * Species number from the basin flora reference; a SimpleIntegerProperty starts at 0, which a
     * no-arg statement keeps until setCd_nom is called.
     */
    private final IntegerProperty cd_nomProperty = new SimpleIntegerProperty();
    private final StringProperty abundanceProperty = new SimpleStringProperty();
    private final StringProperty altitudeProperty = new SimpleStringProperty();
    private final StringProperty Coordx2Property = new SimpleStringProperty();
    private final StringProperty Coordy2Property = new SimpleStringProperty();
    

    public FloreStatement() {}

    /**
     * trackingPoint and date go to the Statement constructor; remarks go into the inherited
     * remarksProperty.
     */
    public FloreStatement(final String trackingPoint, final LocalDate date, String remarks, String physionomy, int speciesName, String abundance, String distance, String altitude, String coordx2, String coordy2) {
        super(trackingPoint, date);
        this.remarksProperty.set(remarks);
        this.physionomyProperty.set(physionomy);
        this.cd_nomProperty.set(speciesName);
        this.abundanceProperty.set(abundance);
        this.altitudeProperty.set(altitude);
        this.Coordx2Property.set(coordx2);
        this.Coordy2Property.set(coordy2);
    }

    public StringProperty physionomyProperty() {
        return physionomyProperty;
    }

    public void setPhysionomy(final String physionomy) {
        this.physionomyProperty.set(physionomy);
    }

    public void setAltitude(final String altitude) {
        this.altitudeProperty.set(altitude);
    }

    public StringProperty altitudeProperty() {
        return altitudeProperty;
    }

    public void setCoordx2(final String coordx2) {
        this.Coordx2Property.set(coordx2);
    }
    
    public StringProperty Coordx2Property() {
        return Coordx2Property;
    }
    public void setCoordy2(final String coordy2) {
        this.Coordy2Property.set(coordy2);
    }
    
    public StringProperty Coordy2Property() {
        return Coordy2Property;
    }
    
    public IntegerProperty cd_nomProperty() {
        return cd_nomProperty;
    }
    
    public void setCd_nom(int cd_nom){
        this.cd_nomProperty.set(cd_nom);
    }
    
    public StringProperty abundanceProperty() {
        return abundanceProperty;
    }

    public void setAbundance(String abundance) {
        this.abundanceProperty.set(abundance);
    }

    public String getAltitude() {
        return altitudeProperty.get();
    }

    public String getCoordx2() {
        return Coordx2Property.get();
    }

    public String getCoordy2() {
        return Coordy2Property.get();
    }

    @NotBlank
    @RefersTo(type = PhysionomyFlore.class, property = "value")
    public String getPhysionomy() {
        return physionomyProperty.get();
    }

    /**
     * The species number must match a cd_nom of FloreBassinReference and pass the
     * DeterminedFloreSpecies check.
     */
    @RefersTo(type = FloreBassinReference.class, property = "cd_nom")
    @DeterminedFloreSpecies
    public int getCd_nom() {
        return cd_nomProperty.get();
    }

    /**
     * Abundance holds an AbundanceFlore code; the indicator process turns it into an overlap
     * weight through that same code.
     */
    @NotBlank
    @RefersTo(type = AbundanceFlore.class, property = "code")
    public String getAbundance() {
        return abundanceProperty.get();
    }
    

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a FloreStatement even with the
        // same values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FloreStatement other = (FloreStatement) obj;
        // Remarks are not compared, so two statements differing only in remarks are equal.
        return this.getCd_nom() == other.getCd_nom() &&
               Objects.equals(this.getAbundance(), other.getAbundance()) &&
               Objects.equals(this.getPhysionomy(), other.getPhysionomy()) &&
               Objects.equals(this.getTrackingPoint(), other.getTrackingPoint()) &&
               Objects.equals(this.getDate(),other.getDate()) &&
               Objects.equals(this.getAltitude(), other.getAltitude()) &&
               Objects.equals(this.getCoordx2(), other.getCoordx2()) &&
               Objects.equals(this.getCoordy2(), other.getCoordy2());
        
    }

    /**
     * Hashes only date, tracking point, abundance and species number, a subset of the fields
     * equals compares, so equal statements always get equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.getDate());
        hash = 37 * hash + Objects.hashCode(this.getTrackingPoint());
        hash = 37 * hash + Objects.hashCode(this.getAbundance());
        // Objects.hashCode boxes the int to an Integer, whose hash is the number itself.
        hash = 37 * hash + Objects.hashCode(this.getCd_nom());
        return hash;
    }

}
