/*
 * Replacement for org.geotoolkit.gui.javafx.util, which no registry serves: only what the program calls.
 */
package org.geotoolkit.gui.javafx.util;

import java.util.Objects;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Filters the items of an editable combo box on the text typed in it: an item stays when its
 * text holds the typed text, case ignored. The items stay a live view of the original list.
 * The selection follows the chosen item, not its place, so filtering never changes the value.
 */
public final class ComboBoxCompletion {

    private ComboBoxCompletion() {
    }

    public static void autocomplete(final ComboBox comboBox) {
        final Object value = comboBox.getValue();
        final FilteredList filtered = new FilteredList(comboBox.getItems());
        final Selection selection = new Selection(comboBox);
        comboBox.getSelectionModel().clearSelection();
        comboBox.setItems(filtered);
        comboBox.setSelectionModel(selection);
        selection.select(value);
        // A space typed in the editor is text, not a choice in the open list.
        comboBox.skinProperty().addListener((obs, oldSkin, skin) -> {
            if (skin instanceof ComboBoxListViewSkin) {
                ((ComboBoxListViewSkin<?>) skin).getPopupContent().addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
                    if (evt.getCode() == KeyCode.SPACE) {
                        evt.consume();
                    }
                });
            }
        });
        comboBox.getEditor().textProperty().addListener((obs, oldText, text) -> {
            // A chosen item writes its own text: the list is then left whole.
            final Object chosen = comboBox.getValue();
            final String typed = text == null || (chosen != null && text.equals(toString(comboBox, chosen))) ? "" : text.trim().toLowerCase();
            if (typed.equals(selection.typed)) {
                return;
            }
            selection.typed = typed;
            selection.filtering = true;
            try {
                filtered.setPredicate(typed.isEmpty() ? null : item -> item != null && toString(comboBox, item).toLowerCase().contains(typed));
            } finally {
                selection.filtering = false;
            }
            selection.follow();
            // The list writes the chosen item's text back when it changes: what is typed stays.
            if (!Objects.equals(text, comboBox.getEditor().getText())) {
                comboBox.getEditor().setText(text);
            }
            if (!typed.isEmpty() && comboBox.isFocused() && !filtered.isEmpty()) {
                comboBox.show();
            }
        });
    }

    private static String toString(final ComboBox comboBox, final Object item) {
        return comboBox.getConverter() == null ? item.toString() : String.valueOf(comboBox.getConverter().toString(item));
    }

    /**
     * Holds the chosen item whatever the filter shows; the list's own reaction to a new filter
     * (clearing its selection) is ignored.
     */
    private static final class Selection extends SingleSelectionModel<Object> {

        private final ComboBox comboBox;
        String typed = "";
        boolean filtering;

        Selection(final ComboBox comboBox) {
            this.comboBox = comboBox;
        }

        @Override
        protected Object getModelItem(final int index) {
            return index < 0 || index >= getItemCount() ? null : comboBox.getItems().get(index);
        }

        @Override
        protected int getItemCount() {
            return comboBox.getItems() == null ? 0 : comboBox.getItems().size();
        }

        @Override
        public void clearSelection() {
            if (!filtering) {
                super.clearSelection();
            }
        }

        @Override
        public void select(final int index) {
            if (!filtering) {
                super.select(index);
            }
        }

        @Override
        public void clearAndSelect(final int index) {
            if (!filtering) {
                super.clearAndSelect(index);
            }
        }

        /**
         * The index of the chosen item in the filtered list, the item itself unchanged.
         */
        void follow() {
            setSelectedIndex(comboBox.getItems().indexOf(getSelectedItem()));
        }
    }
}
