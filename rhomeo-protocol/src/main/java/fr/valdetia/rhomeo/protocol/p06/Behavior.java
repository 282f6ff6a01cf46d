/*
 * Enumerates eight observed behaviour categories with integer codes 1 to 8 and French labels,
 * exposed through CodeValue as code and value. toString joins the two, for example "6 Ponte".
 */
package fr.valdetia.rhomeo.protocol.p06;

import fr.valdetia.rhomeo.core.list.CodeValue;

public enum Behavior implements CodeValue {

    OTH(1, "Autre"),
    M_F(2, "Mâles + femelles"),
    TAN(3, "Tandem"),
    TER(4, "Territoriale"),
    ACC(5, "Accouplement"),
    PON(6, "Ponte"),
    IMM(7, "Immature"),
    EXU(8, "Exuvie/émergent");

    private final int code;
    private final String title;

    private Behavior(int code, String title) {
        this.code = code;
        this.title = title;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return title;
    }

    @Override
    public String toString() {
        return code + " " + title;
    }
}
