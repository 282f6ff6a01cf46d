/*
 * Creates editors for one statement type and reports that type's class.
 */
package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.data.Statement;

import javax.validation.constraints.NotNull;

public interface StatementEditorSpi<T extends Statement> {
    @NotNull
    StatementEditor<T> createEditor();
    @NotNull
    Class<T> getDataType();
}
