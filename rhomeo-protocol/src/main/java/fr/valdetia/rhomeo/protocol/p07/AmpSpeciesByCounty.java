/*
 * One row of the per-county amphibian species reference, keyed by county code (linked to
 * County.code through @RefersTo) and cd_nom.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.core.data.county.County;

/**
 * Espèce potentielle par departement.
 *
 */
public class AmpSpeciesByCounty implements Reference {

    String id_dept;

    int cd_nom;

    /**
     * I2paProcess counts a species toward the I11 bonus only when this value is 2 or 3 for the
     * site's county.
     */
    int value;

    public AmpSpeciesByCounty() {
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @RefersTo(type = County.class, property = "code")
    public String getId_dept() {
        return id_dept;
    }

    public void setId_dept(String id_dept) {
        this.id_dept = id_dept;
    }

    public int getCd_nom() {
        return cd_nom;
    }

    public void setCd_nom(int cdNom) {
        this.cd_nom = cdNom;
    }

}
