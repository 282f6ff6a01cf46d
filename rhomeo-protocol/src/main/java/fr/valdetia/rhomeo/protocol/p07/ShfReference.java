/*
 * Holds one row of the stenotopy table: a taxon code and its two scores. StenoProcess keys each
 * row by the reference taxon of cd_nom and averages sb and sr over the rows seen in a year;
 * toString shows only the code.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.data.Reference;

/**
 * Sténotopie d'une espèce d'amphibien: how narrowly the species depends on its breeding biotope
 * (sb) and on its regional range (sr), each from 0 (ubiquitous) to 1 (strictly stenotopic).
 */
public class ShfReference implements Reference {

    private int cd_nom;
    private double sb;
    private double sr;

    public int getCd_nom() {
        return cd_nom;
    }

    public void setCd_nom(int cd_nom) {
        this.cd_nom = cd_nom;
    }

    public double getSb() {
        return sb;
    }

    public void setSb(double sb) {
        this.sb = sb;
    }

    public double getSr() {
        return sr;
    }

    public void setSr(double sr) {
        this.sr = sr;
    }

    @Override
    public String toString() {
        return String.valueOf(cd_nom);
    }
}
