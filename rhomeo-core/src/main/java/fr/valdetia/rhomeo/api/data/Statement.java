/*
 * Abstract base for every protocol record, holding a tracking point name and a date as JavaFX
 * properties plus a set of free-text string properties, each exposed as getter, setter and
 * property accessor. Dataset reflects over a protocol's data type and takes every public
 * no-argument method returning an Observable as an extractor, so each property accessor here makes
 * its items list report updates when that value changes. Dataset also listens to the date and
 * tracking point name properties to keep its set of tracking points current. Subclasses must
 * supply equals and hashCode.
 */
package fr.valdetia.rhomeo.api.data;

import fr.valdetia.rhomeo.api.InternationalDescription;
import fr.valdetia.rhomeo.api.InternationalResource;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.NotNull;

/**
 * Base class of any record of a protocol. Each statement is attached to a tracking point
 * by its name and its date.
 */

public abstract class Statement implements InternationalResource, InternationalDescription {

    /**
     * Created with this statement as bean, unlike the other properties: Dataset's name and date
     * listeners call getBean() and cast it to Statement to read the other key field, and they do
     * nothing when the bean is not a Statement.
     */
    protected final SimpleStringProperty trackingPoint = new SimpleStringProperty(this, "trackingPoint");
    protected final SimpleObjectProperty<LocalDate> date = new SimpleObjectProperty<>(this, "date");

    /**
     * Remarks are copied onto the TrackingPoint that Dataset builds from a statement, so the first
     * statement seen for a point supplies its remarks.
     */
    protected final StringProperty remarksProperty = new SimpleStringProperty();
    protected final StringProperty obs2Property = new SimpleStringProperty();
    protected final StringProperty organismeProperty = new SimpleStringProperty();
    protected final StringProperty numreleveProperty = new SimpleStringProperty();
    protected final StringProperty tempsProperty = new SimpleStringProperty();
    protected final StringProperty ambianceProperty = new SimpleStringProperty();
    protected final StringProperty nappeProperty = new SimpleStringProperty();
    protected final StringProperty profnapProperty = new SimpleStringProperty();
    protected final StringProperty xProperty = new SimpleStringProperty();
    protected final StringProperty yProperty = new SimpleStringProperty();

    protected Statement() {
    }

    /**
     * Values are set directly on the properties; listeners a Dataset adds later are only triggered
     * by changes made after the statement joins its items.
     */
    protected Statement(String trackingPoint, LocalDate date) {
        this.trackingPoint.set(trackingPoint);
        this.date.set(date);
    }

    protected Statement(String trackingPoint, LocalDate date, String remarks) {
        this(trackingPoint, date);
        this.remarksProperty.set(remarks);
    }

    /**
     * Despite the annotation this returns null until a date is set; Dataset treats a statement
     * with a null date or a null name as belonging to no tracking point.
     */
    @NotNull
    public LocalDate getDate() {
        return this.date.get();
    }

    public void setDate(LocalDate date) {
        this.date.set(date);
    }

    public ObjectProperty<LocalDate> dateProperty() {
        return this.date;
    }

    @NotNull
    public String getTrackingPoint() {
        return trackingPoint.get();
    }

    public void setTrackingPoint(final String tPoint) {
        trackingPoint.set(tPoint);
    }

    public StringProperty trackingPointProperty() {
        return trackingPoint;
    }

    public String getRemarks() {
        return remarksProperty.get();
    }

    public void setRemarks(String remarks) {
        this.remarksProperty.set(remarks);
    }

    public StringProperty remarksProperty() {
        return this.remarksProperty;
    }

    //Observation
    public String getObservation() {
        return obs2Property.get();
    }

    public void setObservation(String observ) {
        this.obs2Property.set(observ);
    }

    /**
     * The accessor is named obs2Property, not observationProperty, yet the reflective extractor
     * scan still picks it up because only the return type and parameter count matter.
     */
    public StringProperty obs2Property() {
        return this.obs2Property;
    }

    //organisme
    public String getOrganisme() {
        return organismeProperty.get();
    }

    public void setOrganisme(String organisme) {
        this.organismeProperty.set(organisme);
    }

    public StringProperty organismeProperty() {
        return this.organismeProperty;
    }

    //x
    public String getCoordx() {
        return xProperty.get();
    }

    public void setCoordx(String x) {
        this.xProperty.set(x);
    }

    public StringProperty xProperty() {
        return this.xProperty;
    }

    //y
    public String getCoordy() {
        return yProperty.get();
    }

    public void setCoordy(String y) {
        this.yProperty.set(y);
    }

    public StringProperty yProperty() {
        return this.yProperty;
    }

    //temps
    public String getTemps() {
        return tempsProperty.get();
    }

    public void setTemps(String temps) {
        this.tempsProperty.set(temps);
    }

    public StringProperty tempsProperty() {
        return this.tempsProperty;
    }

    //Ambiance
    public String getAmbiance() {
        return ambianceProperty.get();
    }

    public void setAmbiance(String ambiance) {
        this.ambianceProperty.set(ambiance);
    }

    public StringProperty ambianceProperty() {
        return this.ambianceProperty;
    }

    //Nappe
    public String getNappe() {
        return nappeProperty.get();
    }

    public void setNappe(String nappe) {
        this.nappeProperty.set(nappe);
    }

    public StringProperty nappeProperty() {
        return this.nappeProperty;
    }

    //Profnappe
    public String getProfnappe() {
        return profnapProperty.get();
    }

    public void setProfnappe(String profnappe) {
        this.profnapProperty.set(profnappe);
    }

    /**
     * Returns the field named profnapProperty; the accessor name and the field name differ.
     */
    public StringProperty profnappeProperty() {
        return this.profnapProperty;
    }

    //numereleve
    public String getNumreleve() {
        return numreleveProperty.get();
    }

    public void setNumreleve(String numreleve) {
        this.numreleveProperty.set(numreleve);
    }

    public StringProperty numreleveProperty() {
        return this.numreleveProperty;
    }

    /**
     * Left abstract so each record type defines its own identity; list operations on Dataset items
     * such as remove(Object) or indexOf depend on it.
     */
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
