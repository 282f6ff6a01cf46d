/*
 * Replacement for org.geotoolkit.gui.javafx.util, which no registry serves: only what the program calls.
 */
package org.geotoolkit.gui.javafx.util;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;

/**
 * Filters the items of an editable combo box on the text typed in it: an item stays when its
 * text holds the typed text, case ignored. The items stay a live view of the original list.
 */
public final class ComboBoxCompletion {

    private ComboBoxCompletion() {
    }

    public static void autocomplete(final ComboBox comboBox) {
        final ObservableList source = comboBox.getItems();
        final FilteredList filtered = new FilteredList(source);
        comboBox.setItems(filtered);
        comboBox.getEditor().textProperty().addListener((obs, oldText, text) -> {
            // A chosen item writes its own text: the list is then left whole.
            final Object value = comboBox.getValue();
            final String typed = text == null ? "" : text.trim().toLowerCase();
            if (typed.isEmpty() || (value != null && text.equals(comboBox.getConverter() == null ? value.toString() : comboBox.getConverter().toString(value)))) {
                filtered.setPredicate(null);
            } else {
                filtered.setPredicate(item -> item != null && (comboBox.getConverter() == null ? item.toString()
                        : String.valueOf(comboBox.getConverter().toString(item))).toLowerCase().contains(typed));
                if (comboBox.isFocused() && !filtered.isEmpty()) {
                    comboBox.show();
                }
            }
        });
    }
}
