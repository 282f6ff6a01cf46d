/*
 * Replacement for org.geotoolkit.gui.javafx.parameter, which no registry serves: only what the program calls.
 */
package org.geotoolkit.gui.javafx.parameter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * A control editing one value.
 */
public class FXValueEditor {

    private final Node component;
    private final ObjectProperty<Object> value;

    FXValueEditor(final Node component, final ObjectProperty<?> value) {
        this.component = component;
        this.value = (ObjectProperty<Object>) value;
    }

    public Node getComponent() {
        return component;
    }

    public ObjectProperty<Object> valueProperty() {
        return value;
    }
}
