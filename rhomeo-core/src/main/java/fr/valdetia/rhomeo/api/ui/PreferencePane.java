/*
 * Editor node for one preference group, together with a save action.
 */
package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;

import javafx.scene.Node;

public interface PreferencePane<T> {
    void save();
    PreferenceGroup<T> getPreferenceGroup();
    Node getEditor();

}
