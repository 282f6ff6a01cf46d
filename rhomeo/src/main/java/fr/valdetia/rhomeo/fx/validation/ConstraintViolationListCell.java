/*
 * Renders each bean validation violation as one line of text. When the leaf bean is an
 * InternationalResource, the message is prefixed with a localized label for the violated property.
 */
package fr.valdetia.rhomeo.fx.validation;

import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.core.RhomeoCore;

import java.util.Iterator;
import java.util.logging.Level;

import javafx.scene.control.ListCell;

import javax.validation.ConstraintViolation;
import javax.validation.Path;

/**
 * List cell displaying the property name before the violation message.
 */
public class ConstraintViolationListCell extends ListCell<ConstraintViolation> {

    @Override
    protected void updateItem(ConstraintViolation item, boolean empty) {
        // The superclass call comes first so the cell's empty and item state are set. Empty cells
        // get null text because cells are reused for other rows.
        super.updateItem(item, empty);
        if (!empty && item != null) {
            final StringBuilder msgBuilder = new StringBuilder();
            if (item.getLeafBean() instanceof InternationalResource) {
                // Only the last node of the property path is kept, so a path such as items[2].name
                // looks up the label for name on the leaf bean's class.
                final Iterator<Path.Node> it = item.getPropertyPath().iterator();
                String pName = null;
                while (it.hasNext()) {
                    pName = it.next().getName();
                }
                if (pName != null) {
                    // A failed lookup is logged at FINE, and the message is then shown without a
                    // prefix.
                    try {
                        msgBuilder.append(InternationalResource.getResourceString(item.getLeafBean().getClass(), pName, "label")).append(" : ");
                    } catch (Exception e) {
                        RhomeoCore.LOGGER.log(Level.FINE, "Cannot find resource "+pName, e);
                    }
                }
            }
            msgBuilder.append(item.getMessage());
            setText(msgBuilder.toString());
        } else {
            setText(null);
        }
    }

}
