package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.data.Statement;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;

/**
 * An editor for a list of statements.
 *
 * @param <T> statement type
 *
 */
public interface StatementEditor<T extends Statement> {
    Class<T> getDataType();
    /**
     * Focuses the editor on one item and one of its fields, given by name.
     */
    void focusOn(T item, String field);
    ObservableList<T> getItems();
    void setItems(ObservableList<T> items);
    ObjectProperty<ObservableList<T>> itemsProperty();
}
