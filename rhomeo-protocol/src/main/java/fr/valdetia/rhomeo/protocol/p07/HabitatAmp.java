package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.core.list.CodeValue;

/**
 * Amphibian habitat types. The constant names are plain sequence numbers. The habitat identifier
 * is the code string, for example "15b". Sorting by code as text does not follow declaration
 * order: "10a" sorts before "1a".
 */
public enum HabitatAmp implements CodeValue {

    /**
     * 1a Sources de plaine
     */
    _1("1a", "Sources de plaine"),
    /**
     * 1b Sources d'altitude
     */
    _2("1b", "Sources d'altitude"),
    /**
     * 2 Ruisselets / ruisseaux fermés ou ruisseaux ouverts
     */
    _3("2", "Ruisselets / ruisseaux fermés ou ruisseaux ouverts"),
    /**
     * 3 Prairie humide
     */
    _4("3", "Prairie humide"),
    /**
     * 4a Cours principal des grands cours d'eau vifs
     */
    _5("4a", "Cours principal des grands cours d'eau vifs"),
    /**
     * 4b Annexes perturbées avec flux entrant par l'amont
     */
    _6("4b", "Annexes perturbées avec flux entrant par l'amont"),
    /**
     * 4c Annexes perturbées avec flux rétrograde par l'aval
     */
    _7("4c", "Annexes perturbées avec flux rétrograde par l'aval"),
    /**
     * 4d Annexes peu perturbées avec flux rétrograde par l'aval
     */
    _8("4d", "Annexes peu perturbées avec flux rétrograde par l'aval"),
    /**
     * 5a Cours principal des grands cours d'eau calmes
     */
    _9("5a", "Cours principal des grands cours d'eau calmes"),
    /**
     * 5b Annexes lentes ou stagnantes perturbées
     */
    _10("5b", "Annexes lentes ou stagnantes perturbées"),
    /**
     * 5c Annexes lentes ou stagnantes peu perturbées
     */
    _11("5c", "Annexes lentes ou stagnantes peu perturbées"),
    /**
     * 6 Rivières méditerranéennes
     */
    _12("6", "Rivières méditerranéennes"),
    /**
     * 7 Canaux navigables ou Fossés alimentés
     */
    _13("7", "Canaux navigables ou Fossés alimentés"),
    /**
     * 8 Suintements
     */
    _14("8", "Suintements"),
    /**
     * 9a Milieux temporaires de plaine
     */
    _15("9a", "Milieux temporaires de plaine"),
    /**
     * 9b Milieux temporaires d'altitude
     */
    _16("9b", "Milieux temporaires d'altitude"),
    /**
     * 10a Mares pauvres en végétation aquatique
     */
    _17("10a", "Mares pauvres en végétation aquatique"),
    /**
     * 10b Mares avec présence de végétation aquatique
     */
    _18("10b", "Mares avec présence de végétation aquatique"),
    /**
     * 11 Mares fermées
     */
    _19("11", "Mares fermées"),
    /**
     * 12 Milieux saumâtres
     */
    _20("12", "Milieux saumâtres"),
    /**
     * 13 Milieux artificiels, bassins lagunaires ou milieux aquatiques cultivés
     */
    _21("13", "Milieux artificiels, bassins lagunaires ou milieux aquatiques cultivés"),
    /**
     * 14 Etangs naturels ouverts (annexes comprises)
     */
    _22("14", "Etangs naturels ouverts (annexes comprises)"),
    /**
     * 15a Absence de queues tourbeuses et ceinture d'hélophyte haute
     */
    _23("15a", "Absence de queues tourbeuses et ceinture d'hélophyte haute"),
    /**
     * 15b Absence de queues tourbeuses et ceinture d'hélophyte basse
     */
    _24("15b", "Absence de queues tourbeuses et ceinture d'hélophyte basse"),
    /**
     * 15c Présence de queues tourbeuses
     */
    _25("15c", "Présence de queues tourbeuses"),
    /**
     * 16 Marais de plaine
     */
    _26("16", "Marais de plaine"),
    /**
     * 17 Tourbières acides de plaine
     */
    _27("17", "Tourbières acides de plaine"),
    /**
     * 18a Tourbières acides avec présence de surfaces significatives d'eau libre
     */
    _28("18a", "Tourbières acides avec présence de surfaces significatives d'eau libre"),
    /**
     * 18b Tourbières acides avec gouilles seulement
     */
    _29("18b", "Tourbières acides avec gouilles seulement"),
    /**
     * 19 Milieux stagnants d'altitude
     */
    _30("19", "Milieux stagnants d'altitude"),
    /**
     * 20 Lacs et grands réservoirs
     */
    _31("20", "Lacs et grands réservoirs");

    /**
     * Mixes digits and letters, so it cannot be parsed as a number.
     */
    final public String code;

    final public String value;

    /**
     * Each constant stores a code and its label as given.
     */
    private HabitatAmp(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /**
     * Retourne le code de l'habitat.
     *
     * @return le code de l'habitat.
     */
    @Override
    public String getCode() {
        return this.code;
    }

    /**
     * Retourne le libellé de l'habitat.
     *
     * @return le libellé de l'habitat.
     */
    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // Code, a space, then the label. Example: "1a Sources de plaine".
        return new StringBuilder(this.code).append(' ').append(this.value).toString();
    }
}
