/*
 * Implements IdentifiedObject with JavaFX string properties behind the name and remarks, so the
 * setters and any controls bound to nameProperty or remarksProperty read and write the same value.
 * The alias list is created only when it is first read, and while it stays empty getTitle falls
 * back to the name.
 */
package fr.valdetia.rhomeo.api;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class EditableIdentifiedObject implements IdentifiedObject {
    protected final SimpleStringProperty nameProperty;
    protected final SimpleStringProperty remarksProperty;
    protected final StringProperty organismeProperty;
    protected ObservableList<String> alias;

    public EditableIdentifiedObject() {
        super();
        nameProperty = new SimpleStringProperty();
        remarksProperty = new SimpleStringProperty();
        organismeProperty = new SimpleStringProperty();
    }

    @Override
    public String getName() {
        return nameProperty.get();
    }

    public void setName(String newName) {
        nameProperty.set(newName);
    }

    public StringProperty nameProperty() {
        return nameProperty;
    }

    @Override
    public ObservableList<String> getAlias() {
        // A null list, whether never set or passed to setAlias, is replaced here by a new empty
        // observable list, so getAlias never returns null, as the interface requires.
        if (alias == null) {
            alias = FXCollections.observableArrayList();
        }
        return alias;
    }

    public void setAlias(ObservableList<String> alias) {
        this.alias = alias;
    }

    @Override
    public String getRemarks() {
        return remarksProperty.get();
    }

    public void setRemarks(String remarks) {
        remarksProperty.set(remarks);
    }

    public StringProperty remarksProperty() {
        return remarksProperty;
    }

}
