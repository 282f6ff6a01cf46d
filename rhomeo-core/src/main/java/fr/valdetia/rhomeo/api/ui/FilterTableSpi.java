/*
 * For one protocol, supplies a new empty filter table.
 */
package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.data.Protocol;

import java.util.function.Predicate;

public interface FilterTableSpi {
    
    Protocol getProtocol();

    FilterTable<Predicate> createEmptyTable();

}
