/*
 * Opens a document shipped as a resource with the desktop's viewer. It copies the resource's bytes
 * into a temporary file and passes that file's URI to Rhomeo.showDocument. A null URL, or any
 * failure while reading, copying or opening, ends in an alert rather than an exception.
 */
package fr.valdetia.rhomeo;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import javafx.scene.control.Alert;

import org.springframework.stereotype.Component;

/**
 * Opens the documents shipped with the application with the desktop's viewer.
 */
@Component
public class DocManager {

    /**
     * Copies the document to a temporary file, then opens it.
     */
    public void openDocument(final URL document) {
        if (document == null) {
            Rhomeo.showAlert(Alert.AlertType.WARNING, "Le document demandé est introuvable.");
            return;
        }
        try (InputStream in = document.openStream()) {
            final String path = document.getPath();
            // The suffix is the last segment of the URL path, so a path ending in /A.pdf gives a
            // file named rhomeo, a random part, then A.pdf, which keeps the extension the viewer
            // goes by.
            final Path copy = Files.createTempFile("rhomeo", path.substring(path.lastIndexOf('/') + 1));
            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            // The copy is removed only when the JVM exits, because the viewer may still read it
            // after this method returns.
            copy.toFile().deleteOnExit();
            Rhomeo.showDocument(copy.toUri().toString());
        } catch (Exception e) {
            Rhomeo.LOGGER.log(Level.WARNING, "Cannot open document " + document, e);
            Rhomeo.showAlert(Alert.AlertType.ERROR, "Impossible d'ouvrir le document : " + e.getLocalizedMessage());
        }
    }
}
