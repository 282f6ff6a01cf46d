/*
 * Replacement for org.geotoolkit.internal, which no registry serves: only what the program calls.
 */
package org.geotoolkit.internal;

import java.io.PrintWriter;
import java.io.StringWriter;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

/**
 * JavaFX helpers.
 */
public final class GeotkFX {

    private GeotkFX() {
    }

    /**
     * @return An error dialog with the message, and the stack trace in its expandable part.
     */
    public static Dialog newExceptionDialog(final String message, final Throwable error) {
        final Alert alert = new Alert(Alert.AlertType.ERROR, message);
        alert.setResizable(true);
        if (error != null) {
            final StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            final TextArea area = new TextArea(trace.toString());
            area.setEditable(false);
            alert.getDialogPane().setExpandableContent(area);
        }
        return alert;
    }
}
