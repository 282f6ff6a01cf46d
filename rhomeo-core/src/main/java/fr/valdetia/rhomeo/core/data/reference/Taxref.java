/*
 * Bean for one TAXREF row, filled through its setters; cd_nom identifies the name and cd_ref the
 * reference taxon it maps to.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.Reference;

/**
 * Taxonomic reference (TAXREF): a taxon name, its reference taxon, rank and order.
 */
public class Taxref implements Reference {

    private int cd_nom;
    /**
     * In TAXREF, synonyms share the cd_ref of their accepted name, so matching on cd_ref groups
     * all names of one taxon.
     */
    private int cd_ref;
    private String lb_nom;
    private String rang;
    private String ordre;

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

    public String getLb_nom() {
        return lb_nom;
    }

    public void setLb_nom(String lb_nom) {
        this.lb_nom = lb_nom;
    }

    public String getRang() {
        return rang;
    }

    public void setRang(String rang) {
        this.rang = rang;
    }

    public String getOrdre() {
        return ordre;
    }

    public void setOrdre(String ordre) {
        this.ordre = ordre;
    }

    @Override
    public String toString() {
        // For example cd_nom 42 with name Aus bus prints as 42 - Aus bus.
        return cd_nom + " - " + lb_nom;
    }
}
