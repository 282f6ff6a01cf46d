/*
 * Table of Statement rows built by ObjectTable from an object type and a list of excluded property
 * names. Whenever its items become a SortedList, that list's comparator is bound to the table's,
 * so column sorting reorders the list itself.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.api.data.Statement;

import java.beans.IntrospectionException;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

public class StatementTable<T extends Statement> extends ObjectTable<T> {

    public StatementTable(Class objectType, String... blackList) throws IntrospectionException {
        super(objectType, blackList);
        // keep sorted item lists ordered like the table
        itemsProperty().addListener((ChangeListener<ObservableList<T>>) (obs, oldValue, newValue) -> {
            if (newValue instanceof SortedList) {
                ((SortedList)newValue).comparatorProperty().bind(comparatorProperty());
            }
        });
    }
}
