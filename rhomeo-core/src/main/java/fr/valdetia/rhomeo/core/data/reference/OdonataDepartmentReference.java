/*
 * Holds one row of the odonata-per-department reference: taxon codes, species name, department
 * code and name, and a numeric value, read and written through plain getters and setters. Equality
 * and hashing use only cd_nom, id_dept and valeur, and toString joins the code, species,
 * department and value with pipes.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.Reference;

import java.util.Objects;

/**
 * Odonata species reference value per department.
 */
public class OdonataDepartmentReference implements Reference{

    /**
     * One text constant per field, spelled like the field it names.
     */
    public static final String ATT_CD_NOM = "cd_nom",
        ATT_CD_REF = "cd_ref",
        ATT_ESPECE = "espece",
        ATT_ID_DEPT = "id_dept",
        ATT_DEPT= "dept",
        ATT_VALEUR = "valeur";
    
    
    private int cd_nom;
    private int cd_ref;
    private String espece;
    private String id_dept;
    private String dept;
    private double valeur;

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

    public String getEspece() {
        return espece;
    }

    public void setEspece(String espece) {
        this.espece = espece;
    }

    public String getId_dept() {
        return id_dept;
    }

    public void setId_dept(String id_dept) {
        this.id_dept = id_dept;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public double getValeur() {
        return valeur;
    }

    public void setValeur(double valeur) {
        this.valeur = valeur;
    }

    /**
     * Folds cd_nom, id_dept and the value with the 7/89 scheme; the double is reduced to an int by
     * XOR-ing the high and low 32 bits of the same bit pattern that equals compares, so equal
     * objects hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + this.cd_nom;
        hash = 89 * hash + Objects.hashCode(this.id_dept);
        hash = 89 * hash + (int) (Double.doubleToLongBits(this.valeur) ^ (Double.doubleToLongBits(this.valeur) >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OdonataDepartmentReference other = (OdonataDepartmentReference) obj;
        if (this.cd_nom != other.cd_nom) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to NaN and 0.0 different from -0.0; cd_ref,
        // espece and dept are never compared, so rows differing only there are equal.
        if (Double.doubleToLongBits(this.valeur) != Double.doubleToLongBits(other.valeur)) {
            return false;
        }
        if (!Objects.equals(this.id_dept, other.id_dept)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For example, cd_nom 12, espece a, dept b and valeur 2.5 give 12|a|b|2.5; a null name
        // prints as null.
        return new StringBuilder(Integer.toString(this.cd_nom))
            .append('|')
            .append(this.espece)
            .append('|')
            .append(this.dept)
            .append('|')
            .append(this.valeur).toString();
    }
    
    
    
}
