/*
 * Braun-Blanquet classes with string codes, since "r" and "+" are not numbers, and one fixed cover
 * weight per class; the constants go from rarest to fullest cover.
 */
package fr.valdetia.rhomeo.protocol.p02.list;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Coefficients d'abondance-dominance de Braun-Blanquet. The statement holds the code;
 * getDoubleValue gives the cover weight used by the flora indices, the middle of the class's
 * cover range (share of the ground, 0 to 1).
 */
public enum AbundanceFlore implements CodeValue {
    R("r", "Individus rares, recouvrement très faible", 0.001),
    PLUS("+", "Individus peu nombreux, recouvrement inférieur à 1 %", 0.005),
    UN("1", "Recouvrement de 1 à 5 %", 0.03),
    DEUX("2", "Recouvrement de 5 à 25 %", 0.15),
    TROIS("3", "Recouvrement de 25 à 50 %", 0.375),
    QUATRE("4", "Recouvrement de 50 à 75 %", 0.625),
    CINQ("5", "Recouvrement de 75 à 100 %", 0.875);

    private final String code;
    private final String value;
    /**
     * Example: class "3" covers 25 to 50 %, whose middle is 37.5 %, hence 0.375; "r" and "+", both
     * under 1 %, get the fixed small weights 0.001 and 0.005.
     */
    private final double cover;

    private AbundanceFlore(String code, String value, double cover) {
        this.code = code;
        this.value = value;
        this.cover = cover;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }

    public double getDoubleValue() {
        return cover;
    }

    @Override
    public String toString() {
        return code + " - " + value;
    }
}
