/*
 * Table cell base requiring subclasses to supply a package-private, no-argument commitEdit.
 */
package fr.valdetia.rhomeo.fx.edition;

import javafx.scene.control.TableCell;

public abstract class AutoCommitableTableCell<T, S> extends TableCell<T, S> {
    
    abstract void commitEdit();
}
