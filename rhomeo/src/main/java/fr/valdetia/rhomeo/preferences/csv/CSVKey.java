/*
 * Names the two CSV settings; CSVPreferences uses each constant's name as its preference key.
 */
package fr.valdetia.rhomeo.preferences.csv;

/**
 * Keys of the CSV settings.
 */
public enum CSVKey {
    CHARSET,
    SEPARATOR
}
