/*
 * Bean for one row of the orthoptera indicator table, filled through its setters and keyed by the
 * reference taxon code; it does no checks or derivations of its own.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.Reference;

/**
 * Orthoptera indicator values of a reference taxon: environment humidity (hs_val), sedimentary dynamics (dm_val), and its presence (1) in each biogeographic zone and habitat.
 */
public class OrthopteraIndicatorReference implements Reference {

    private int cd_ref;
    /**
     * Plain int fields: a value that is never set reads as 0, so an absent value and a zero cannot
     * be told apart.
     */
    private int hs_val;
    private int dm_val;
    /**
     * Six presence columns follow, two for each of mediterraneen1, mediterraneen2 and alpin with
     * differing suffixes; each holds 1 where the taxon is present in that zone and habitat.
     */
    private int mediterraneen1_ml;
    private int mediterraneen1_ma;
    private int mediterraneen2_ma;
    private int mediterraneen2_tb;
    private int alpin_ma;
    private int alpin_tb;

    public int getCd_ref() {
        return cd_ref;
    }

    public void setCd_ref(int cd_ref) {
        this.cd_ref = cd_ref;
    }

    public int getHs_val() {
        return hs_val;
    }

    public void setHs_val(int hs_val) {
        this.hs_val = hs_val;
    }

    public int getDm_val() {
        return dm_val;
    }

    public void setDm_val(int dm_val) {
        this.dm_val = dm_val;
    }

    public int getMediterraneen1_ml() {
        return mediterraneen1_ml;
    }

    public void setMediterraneen1_ml(int mediterraneen1_ml) {
        this.mediterraneen1_ml = mediterraneen1_ml;
    }

    public int getMediterraneen1_ma() {
        return mediterraneen1_ma;
    }

    public void setMediterraneen1_ma(int mediterraneen1_ma) {
        this.mediterraneen1_ma = mediterraneen1_ma;
    }

    public int getMediterraneen2_ma() {
        return mediterraneen2_ma;
    }

    public void setMediterraneen2_ma(int mediterraneen2_ma) {
        this.mediterraneen2_ma = mediterraneen2_ma;
    }

    public int getMediterraneen2_tb() {
        return mediterraneen2_tb;
    }

    public void setMediterraneen2_tb(int mediterraneen2_tb) {
        this.mediterraneen2_tb = mediterraneen2_tb;
    }

    public int getAlpin_ma() {
        return alpin_ma;
    }

    public void setAlpin_ma(int alpin_ma) {
        this.alpin_ma = alpin_ma;
    }

    public int getAlpin_tb() {
        return alpin_tb;
    }

    public void setAlpin_tb(int alpin_tb) {
        this.alpin_tb = alpin_tb;
    }

    @Override
    public String toString() {
        // Shows the reference taxon code alone, so two rows print the same whenever they share
        // cd_ref.
        return String.valueOf(cd_ref);
    }
}
