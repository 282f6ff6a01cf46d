/*
 * Bean for one row of the odonata habitat table, pairing a reference taxon with one habitat code;
 * a taxon found in several habitats needs one object per habitat.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.Reference;

/**
 * Habitats of the odonata: a reference taxon and a habitat code where it lives.
 */
public class OdonataHabitatReference implements Reference {

    private int cd_ref;
    private String habitat;

    public int getCd_ref() {
        return cd_ref;
    }

    public void setCd_ref(int cd_ref) {
        this.cd_ref = cd_ref;
    }

    public String getHabitat() {
        return habitat;
    }

    public void setHabitat(String habitat) {
        this.habitat = habitat;
    }

    @Override
    public String toString() {
        return cd_ref + " - " + habitat;
    }
}
