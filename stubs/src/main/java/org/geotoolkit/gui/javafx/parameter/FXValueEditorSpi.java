/*
 * Replacement for org.geotoolkit.gui.javafx.parameter, which no registry serves: only what the program calls.
 */
package org.geotoolkit.gui.javafx.parameter;

import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import org.opengis.parameter.ParameterDescriptor;

/**
 * Finds the editor of a parameter: a combo box of its valid values, a check box for booleans, a
 * date picker for dates, a spinner for integers and decimals, a text field for text.
 */
public final class FXValueEditorSpi {

    private FXValueEditorSpi() {
    }

    public static Optional<FXValueEditor> findEditor(final ParameterDescriptor descriptor) {
        final Class<?> type = descriptor.getValueClass();
        final Set<?> valid = descriptor.getValidValues();
        if (valid != null) {
            final ComboBox<Object> box = new ComboBox<>(FXCollections.observableArrayList(valid));
            return Optional.of(new FXValueEditor(box, box.valueProperty()));
        } else if (type == Boolean.class || type == boolean.class) {
            final CheckBox box = new CheckBox();
            final ObjectProperty<Boolean> value = new SimpleObjectProperty<>();
            value.addListener((obs, o, n) -> box.setSelected(Boolean.TRUE.equals(n)));
            box.selectedProperty().addListener((obs, o, n) -> value.set(n));
            return Optional.of(new FXValueEditor(box, value));
        } else if (type == LocalDate.class) {
            final DatePicker picker = new DatePicker();
            return Optional.of(new FXValueEditor(picker, picker.valueProperty()));
        } else if (type == Integer.class || type == int.class) {
            final Spinner<Integer> spinner = new Spinner<>(new SpinnerValueFactory.IntegerSpinnerValueFactory(Integer.MIN_VALUE, Integer.MAX_VALUE, 0));
            spinner.setEditable(true);
            return Optional.of(new FXValueEditor(spinner, spinner.getValueFactory().valueProperty()));
        } else if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            final Spinner<Double> spinner = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0, 0.1));
            spinner.setEditable(true);
            return Optional.of(new FXValueEditor(spinner, spinner.getValueFactory().valueProperty()));
        } else if (type == String.class) {
            final TextField field = new TextField();
            final ObjectProperty<String> value = new SimpleObjectProperty<>();
            value.addListener((obs, o, n) -> {
                if (!java.util.Objects.equals(n, field.getText())) {
                    field.setText(n);
                }
            });
            field.textProperty().addListener((obs, o, n) -> value.set(n));
            return Optional.of(new FXValueEditor(field, value));
        }
        return Optional.empty();
    }
}
