/*
 * Holds one pedology observation taken at a tracking point on a date, as JavaFX properties that a
 * form can bind through the accessors and fill through the setters or the full constructor.
 * Annotated getters expose the values for Bean Validation, most with a Warning payload. The
 * getters for abundance, size, shape, alteration and Von Post can report "999999" depending on the
 * stains or texture value. equals and toString read every value through these getters, so they see
 * the substituted values. hashCode mixes only the date, tracking point, horizon number and depth,
 * all of which equals also compares.
 */
package fr.valdetia.rhomeo.protocol.p01;

import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.list.VonPost;
import fr.valdetia.rhomeo.protocol.p01.list.Abundance;
import fr.valdetia.rhomeo.protocol.p01.list.Adhesiveness;
import fr.valdetia.rhomeo.protocol.p01.list.AlterationMO;
import fr.valdetia.rhomeo.protocol.p01.list.Chroma;
import fr.valdetia.rhomeo.protocol.p01.list.Clarity;
import fr.valdetia.rhomeo.protocol.p01.list.Color;
import fr.valdetia.rhomeo.protocol.p01.list.Compacity;
import fr.valdetia.rhomeo.protocol.p01.list.Friability;
import fr.valdetia.rhomeo.protocol.p01.list.Humidity;
import fr.valdetia.rhomeo.protocol.p01.list.Limits;
import fr.valdetia.rhomeo.protocol.p01.list.Plasticity;
import fr.valdetia.rhomeo.protocol.p01.list.RawElements;
import fr.valdetia.rhomeo.protocol.p01.list.Roots;
import fr.valdetia.rhomeo.protocol.p01.list.Shape;
import fr.valdetia.rhomeo.protocol.p01.list.Size;
import fr.valdetia.rhomeo.protocol.p01.list.Stains;
import fr.valdetia.rhomeo.protocol.p01.list.Structure;
import fr.valdetia.rhomeo.protocol.p01.list.Texture;

import java.time.LocalDate;
import java.util.Objects;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Remarks, tracking point and date are kept by Statement, and temps, ambiance, profnap and
 * numreleve are read here as inherited properties, so this class adds only the soil fields and
 * their rules.
 */
public class PedologyStatement extends Statement {

    private final IntegerProperty numberHProperty = new SimpleIntegerProperty();
    /**
     * Unlike numberH, depth is an object property so it can be empty; getDepth turns null into 1
     * for validation, hashing, equality and display.
     */
    private final SimpleObjectProperty<Integer> depthProperty = new SimpleObjectProperty<>();

    private final StringProperty limitsProperty = new SimpleStringProperty();

    private final StringProperty colorProperty = new SimpleStringProperty();
    private final StringProperty valueProperty = new SimpleStringProperty();
    private final StringProperty chromaProperty = new SimpleStringProperty();
    private final StringProperty textureProperty = new SimpleStringProperty();
    private final StringProperty structureProperty = new SimpleStringProperty();
    private final StringProperty rawElementsProperty = new SimpleStringProperty();
    private final StringProperty rootsProperty = new SimpleStringProperty();
    private final StringProperty stainsProperty = new SimpleStringProperty();

    private final StringProperty abundanceProperty = new SimpleStringProperty();
    private final StringProperty sizeProperty = new SimpleStringProperty();
    private final StringProperty shapeProperty = new SimpleStringProperty();

    private final StringProperty humidityProperty = new SimpleStringProperty();
    private final StringProperty compactnessProperty = new SimpleStringProperty();
    private final StringProperty plasticityProperty = new SimpleStringProperty();
    private final StringProperty adhesivenessProperty = new SimpleStringProperty();
    private final StringProperty friabilityProperty = new SimpleStringProperty();

    private final StringProperty alterationMoProperty = new SimpleStringProperty();
    private final StringProperty vonPostProperty = new SimpleStringProperty();
    /**
     * Set only through setNappe or the bound property: the full constructor leaves it null, and it
     * takes no part in validation, equals, hashCode or toString.
     */
    private final StringProperty nappeProperty = new SimpleStringProperty();


    /**
     * Leaves every string property null, depth null and numberH at 0, for callers that fill the
     * statement through setters or bindings.
     */
    public PedologyStatement(){}

    public PedologyStatement(
            String trackingPoint,
            LocalDate date,
            String remarks,

            int numberH,
            int depth,

            String limits,

            String color,
            String value,
            String chroma,
            String texture,
            String structure,
            String rawElements,
            String roots,
            String stains,

            String abundance,
            String size,
            String shape,

            String humidity,
            String compactness,
            String plasticity,
            String adhesiveness,
            String friability,

            String alterationMo,
            String vonPost) {

        // The superclass constructor has to run first; the remarks are then written into the
        // inherited remarks property rather than passed up.
        super(trackingPoint, date);

        this.remarksProperty.set(remarks);
        this.numberHProperty.set(numberH);
        // The int argument is boxed, so a statement built here never has a null depth.
        this.depthProperty.set(depth);

        this.limitsProperty.set(limits);

        this.colorProperty.set(color);

        this.valueProperty.set(value);
        this.chromaProperty.set(chroma);
        this.textureProperty.set(texture);
        this.structureProperty.set(structure);
        this.rawElementsProperty.set(rawElements);
        this.rootsProperty.set(roots);
        this.stainsProperty.set(stains);

        this.abundanceProperty.set(abundance);
        this.sizeProperty.set(size);
        this.shapeProperty.set(shape);

        this.humidityProperty.set(humidity);
        this.compactnessProperty.set(compactness);
        this.plasticityProperty.set(plasticity);
        this.adhesivenessProperty.set(adhesiveness);
        this.friabilityProperty.set(friability);

        this.alterationMoProperty.set(alterationMo);
        this.vonPostProperty.set(vonPost);
    }

    /* core */

    public IntegerProperty numberHProperty() { return numberHProperty; }
    /**
     * Returns the object property itself, so binding code can write null into it, which the int
     * setter cannot.
     */
    public SimpleObjectProperty<Integer> depthProperty() { return depthProperty; }

    /* soil caracteristics */

    public StringProperty limitsProperty() { return limitsProperty; }

    public StringProperty colorProperty() { return colorProperty; }

    /**
     * Value and chroma are checked against their lists by "code", while the other list-backed
     * fields use "value", so these two hold codes rather than labels.
     */
    public StringProperty valueProperty() { return valueProperty; }
    public StringProperty chromaProperty() { return chromaProperty; }
    public StringProperty textureProperty() { return textureProperty; }
    public StringProperty structureProperty() { return structureProperty; }
    public StringProperty rawElementsProperty() { return rawElementsProperty; }
    public StringProperty rootsProperty() { return rootsProperty; }
    public StringProperty stainsProperty() { return stainsProperty; }

    public StringProperty abundanceProperty() { return abundanceProperty; }
    public StringProperty sizeProperty() { return sizeProperty; }
    public StringProperty shapeProperty() { return shapeProperty; }

    public StringProperty humidityProperty() { return humidityProperty; }
    public StringProperty compactnessProperty() { return compactnessProperty; }
    public StringProperty plasticityProperty() { return plasticityProperty; }
    public StringProperty adhesivenessProperty() { return adhesivenessProperty; }
    public StringProperty friabilityProperty() { return friabilityProperty; }


    public StringProperty alterationMoProperty() { return alterationMoProperty; }
    public StringProperty vonPostProperty() { return vonPostProperty; }

    /**
     * These return properties inherited from Statement; nappe is the only one of this group
     * declared in this class.
     */
    public StringProperty tempsProperty() { return tempsProperty; }
    public StringProperty ambianceProperty() { return ambianceProperty; }
    public StringProperty nappeProperty() { return nappeProperty; }

    public StringProperty profnapProperty() { return profnapProperty; }
    public StringProperty numreleveProperty() { return numreleveProperty; }

    /**
     * Writes straight into the bound property, so any listener or bound control sees the change at
     * once.
     */
    public void setNumberH(int numberH) { this.numberHProperty.set(numberH); }
    /**
     * Chosen for an int argument such as setDepth(5); passing null or an Integer variable selects
     * the Integer overload, the only setter that can clear the depth.
     */
    public void setDepth(int depth) { this.depthProperty.set(depth); }
    public void setDepth(Integer depth) { this.depthProperty.set(depth); }

    public void setLimits(String limits) { this.limitsProperty.set(limits); }

    public void setColor(String color) { this.colorProperty.set(color); }

    public void setValue(String value) { this.valueProperty.set(value); }
    public void setChroma(String chroma) { this.chromaProperty.set(chroma); }
    public void setTexture(String texture) { this.textureProperty.set(texture); }
    public void setStructure(String structure) { this.structureProperty.set(structure); }
    public void setRawElements(String rawElements) { this.rawElementsProperty.set(rawElements); }
    public void setRoots(String roots) { this.rootsProperty.set(roots); }
    public void setStains(String stains) { this.stainsProperty.set(stains); }

    public void setAbundance(String abundance) { this.abundanceProperty.set(abundance); }
    public void setSize(String size) { this.sizeProperty.set(size); }
    public void setShape(String shape) { this.shapeProperty.set(shape); }


    public void setHumidity(String humidity) { this.humidityProperty().set(humidity);}
    public void setCompactness(String compactness) { this.compactnessProperty.set(compactness); }
    public void setPlasticity(String plasticity) { this.plasticityProperty().set(plasticity); }
    public void setAdhesiveness(String adhesiveness) { this.adhesivenessProperty.set(adhesiveness); }
    public void setFriability(String friability) { this.friabilityProperty.set(friability); }

    public void setAlterationMo(String alterationMo) { this.alterationMoProperty.set(alterationMo); }
    public void setVonPost(String vonPost) { this.vonPostProperty.set(vonPost); }

    /**
     * These write into inherited properties, and setProfnappe targets profnapProperty.
     */
    public void setTemps(String temps) { this.tempsProperty.set(temps); }
    public void setAmbiance(String ambiance) { this.ambianceProperty.set(ambiance); }
    public void setNappe(String nappe) { this.nappeProperty.set(nappe); }
    public void setProfnappe(String profnap) { this.profnapProperty.set(profnap); }
    public void setNumreleve(String numreleve) { this.numreleveProperty.set(numreleve); }


    /**
     * These return the raw stored value with no substitution, unlike the soil getters below.
     */
    public String getTemps() { return tempsProperty.get();}
    public String getAmbiance() { return ambianceProperty.get();}
    public String getNappe() { return nappeProperty.get();}
    public String getProfnappe() { return profnapProperty.get();}
    public String getNumreleve() { return numreleveProperty.get();}


    /**
     * No Warning payload is given here, unlike the soil fields, so a horizon number below 1, such
     * as the 0 left by the no-arg constructor, is reported without it.
     */
    @Min(value=1)
    @NotNull
    public int getNumberH() { return numberHProperty.get(); }

    @Min(value=1, payload = Warning.class)
    public int getDepth() { return depthProperty.get() == null ? 1 : depthProperty.get(); }

    @RefersTo(type = Limits.class, property = "value", payload = Warning.class)
    @NotNull(payload = Warning.class)
    public String getLimits() { return limitsProperty.get(); }


    @RefersTo(type = Color.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getColor() { return colorProperty.get(); }

    /**
     * Matched to the Clarity list by its code property, not by value.
     */
    @RefersTo(type = Clarity.class, property = "code", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getValue() { return valueProperty.get(); }

    @RefersTo(type = Chroma.class, property = "code", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getChroma() { return chromaProperty.get(); }

    @RefersTo(type = Texture.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getTexture() { return textureProperty.get(); }

    @RefersTo(type = Structure.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getStructure() { return structureProperty.get(); }

    @RefersTo(type = RawElements.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getRawElements() { return rawElementsProperty.get(); }

    @RefersTo(type = Roots.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getRoots() { return rootsProperty.get(); }

    @RefersTo(type = Stains.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getStains() { return stainsProperty.get(); }


    /* With oxydo-reduction stains, a missing or "Aucun" value is reported as "999999". */
    @RefersTo(type = Abundance.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getAbundance() {
        // The comparison is exact, case and accent included. Example: stains "Oxydo-réduction"
        // with abundance "Aucun" gives "999999", so @NotBlank passes; stains "Racines" with a null
        // abundance returns null, which @NotBlank flags.
        return "Oxydo-réduction".equals(stainsProperty.get()) && (abundanceProperty.get() == null || "Aucun".equals(abundanceProperty.get())) ? "999999" : abundanceProperty.get();
    }

    @RefersTo(type = Size.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getSize() {
        // Same rule as abundance: under "Oxydo-réduction" stains, a null or "Aucun" size reads as
        // "999999", otherwise the stored size is returned unchanged.
        return "Oxydo-réduction".equals(stainsProperty.get()) && (sizeProperty.get() == null || "Aucun".equals(sizeProperty.get())) ? "999999" : sizeProperty.get();
    }

    @RefersTo(type = Shape.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getShape() {
        // Same rule again for shape; because equals goes through this getter, a null shape and an
        // "Aucun" shape under those stains compare equal.
        return "Oxydo-réduction".equals(stainsProperty.get()) && (shapeProperty.get() == null || "Aucun".equals(shapeProperty.get())) ? "999999" : shapeProperty.get();
    }

    @RefersTo(type = Humidity.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getHumidity() { return humidityProperty.get(); }

    @RefersTo(type = Compacity.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getCompactness() { return compactnessProperty.get(); }

    @RefersTo(type = Plasticity.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getPlasticity() { return plasticityProperty.get(); }

    @RefersTo(type = Adhesiveness.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getAdhesiveness() { return adhesivenessProperty.get(); }

    @RefersTo(type = Friability.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getFriability() { return friabilityProperty.get(); }


    /* With an organic texture, a missing or default value is reported as "999999". */
    @RefersTo(type = AlterationMO.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getAlterationMo() {
        // Here the default is "Aucun" and the trigger is a texture of exactly "Organique"; with
        // any other texture a null alteration is returned as null.
        return "Organique".equals(textureProperty.get()) && (alterationMoProperty.get() == null || "Aucun".equals(alterationMoProperty.get())) ? "999999" : alterationMoProperty.get();
    }

    @RefersTo(type = VonPost.class, property = "value", payload = Warning.class)
    @NotBlank(payload = Warning.class)
    public String getVonPost() {
        // The default here is "H0 : Pas d'estimation" rather than "Aucun". Example: texture
        // "Organique" with that value reads as "999999", while texture "Sableux" with the same
        // value returns it unchanged.
        return "Organique".equals(textureProperty.get()) && (vonPostProperty.get() == null || "H0 : Pas d'estimation".equals(vonPostProperty.get())) ? "999999" : vonPostProperty.get();
    }

    @Override
    public int hashCode() {
        // Uses the same four keys that equals checks first, so statements that are equal always
        // share a hash. Changing any of them while the statement sits in a hashed collection
        // leaves it filed under the old hash. Arithmetic overflow wraps silently and is harmless
        // here.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.getDate());
        hash = 37 * hash + Objects.hashCode(this.getTrackingPoint());
        hash = 37 * hash + this.getNumberH();
        // A null depth and a depth of 1 hash alike, because getDepth reports null as 1.
        hash = 37 * hash + this.getDepth();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity, null and exact-class checks come first, so a subclass instance never equals a
        // PedologyStatement.
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(getClass() != obj.getClass()) {
            return false;
        }
        // The cheap key fields are compared before the soil strings, which are all read through
        // their getters.
        final PedologyStatement other = (PedologyStatement) obj;
        // Goes through getDepth, so a null depth equals a depth of 1, matching hashCode.
        if(this.getDepth() != other.getDepth()) {
            return false;
        }
        if(this.getNumberH() != other.getNumberH()) {
            return false;
        }
        if(!Objects.equals(this.getTrackingPoint(), other.getTrackingPoint())) {
            return false;
        }
        if(!Objects.equals(this.getDate(), other.getDate())) {
            return false;
        }
        // Compares the substituted values: two statements with "Oxydo-réduction" stains, one with
        // a null abundance and one with "Aucun", both read "999999" and pass this check.
        if(!Objects.equals(this.getAbundance(), other.getAbundance())) {
            return false;
        }
        if(!Objects.equals(this.getAdhesiveness(), other.getAdhesiveness())) {
            return false;
        }
        if(!Objects.equals(this.getAlterationMo(), other.getAlterationMo())) {
            return false;
        }
        if(!Objects.equals(this.getChroma(), other.getChroma())) {
            return false;
        }
        if(!Objects.equals(this.getColor(), other.getColor())) {
            return false;
        }
        if(!Objects.equals(this.getCompactness(), other.getCompactness())) {
            return false;
        }
        if(!Objects.equals(this.getFriability(), other.getFriability())) {
            return false;
        }
        if(!Objects.equals(this.getHumidity(), other.getHumidity())) {
            return false;
        }
        if(!Objects.equals(this.getLimits(), other.getLimits())) {
            return false;
        }
        if(!Objects.equals(this.getPlasticity(), other.getPlasticity())) {
            return false;
        }
        if(!Objects.equals(this.getRawElements(), other.getRawElements())) {
            return false;
        }
        // Remarks affect equality but not hashCode; this keeps the contract, since equal objects
        // still hash the same.
        if(!Objects.equals(this.getRemarks(), other.getRemarks())) {
            return false;
        }
        if(!Objects.equals(this.getRoots(), other.getRoots())) {
            return false;
        }
        if(!Objects.equals(this.getShape(), other.getShape())) {
            return false;
        }
        if(!Objects.equals(this.getSize(), other.getSize())) {
            return false;
        }
        if(!Objects.equals(this.getStains(), other.getStains())) {
            return false;
        }
        if(!Objects.equals(this.getStructure(), other.getStructure())) {
            return false;
        }
        if(!Objects.equals(this.getTexture(), other.getTexture())) {
            return false;
        }
        if(!Objects.equals(this.getValue(), other.getValue())) {
            return false;
        }
        if(!Objects.equals(this.getVonPost(), other.getVonPost())) {
            return false;
        }
        // Reached only when every getter value matches; nappe and the inherited properties read by
        // getTemps to getNumreleve are never compared.
        return true;
    }

    @Override
    public String toString() {
        // Built from the getters, so it shows "999999" and the depth of 1 where those
        // substitutions apply, not the stored values; the tracking point and date are not
        // included.
        return "PedologyStatement{" + "remarks=" + getRemarks() + ", numberH=" + getNumberH() + ", depth=" + getDepth() + ", limits=" + getLimits() + ", color=" + getColor() + ", value=" + getValue() + ", chroma=" + getChroma() + ", texture=" + getTexture() + ", structure=" + getStructure() + ", rawElements=" + getRawElements() + ", roots=" + getRoots() + ", stains=" + getStains() + ", abundance=" + getAbundance() + ", size=" + getSize() + ", shape=" + getShape() + ", humidity=" + getHumidity() + ", compactness=" + getCompactness() + ", plasticity=" + getPlasticity() + ", adhesiveness=" + getAdhesiveness() + ", friability=" + getFriability() + ", alterationMo=" + getAlterationMo() + ", vonPost=" + getVonPost() + '}';
    }
}
