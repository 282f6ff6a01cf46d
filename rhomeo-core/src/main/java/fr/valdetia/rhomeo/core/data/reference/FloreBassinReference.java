/*
 * Bean holding one row of the basin flora table, filled through its setters, with one taxon code
 * per object.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.Reference;

/**
 * Flora of the basin: for a taxon, its coefficient of conservation (cc) and its humidity and nutrient indicator values (0 to 10, none when blank).
 */
public class FloreBassinReference implements Reference {

    private int cd_nom;
    private int cd_ref;
    /**
     * Integer rather than int, so a blank cell can stay null instead of reading as 0; the same
     * holds for humidite and nutriment.
     */
    private Integer cc;
    private Integer humidite;
    private Integer nutriment;

    public int getCd_nom() {
        return cd_nom;
    }

    public void setCd_nom(int cd_nom) {
        this.cd_nom = cd_nom;
    }

    public int getCd_ref() {
        return cd_ref;
    }

    public void setCd_ref(int cd_ref) {
        this.cd_ref = cd_ref;
    }

    public Integer getCc() {
        return cc;
    }

    public void setCc(Integer cc) {
        this.cc = cc;
    }

    public Integer getHumidite() {
        return humidite;
    }

    public void setHumidite(Integer humidite) {
        this.humidite = humidite;
    }

    public Integer getNutriment() {
        return nutriment;
    }

    public void setNutriment(Integer nutriment) {
        this.nutriment = nutriment;
    }

    @Override
    public String toString() {
        // Shows the taxon code alone, for example 12345.
        return String.valueOf(cd_nom);
    }
}
