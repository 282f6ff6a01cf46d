/*
 * Replacement for org.geotoolkit.gui.javafx.layer, which no registry serves: only what the program calls.
 */
package org.geotoolkit.gui.javafx.layer;

import java.util.HashSet;
import java.util.Set;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.type.PropertyDescriptor;
import org.geotoolkit.map.FeatureMapLayer;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

/**
 * A table of the features of a layer, one column per attribute. The selected rows become the
 * layer's selection.
 */
public class FXFeatureTable extends BorderPane {

    private final TableView<Feature> table = new TableView<>();
    private boolean loadAll;

    public FXFeatureTable() {
        setCenter(table);
    }

    public void setLoadAll(final boolean loadAll) {
        this.loadAll = loadAll;
    }

    public void setEditable(final boolean editable) {
        table.setEditable(editable);
    }

    public void init(final FeatureMapLayer layer) {
        table.getColumns().clear();
        for (PropertyDescriptor d : layer.getCollection().getFeatureType().getDescriptors()) {
            if (com.vividsolutions.jts.geom.Geometry.class.isAssignableFrom(d.getType().getBinding())) {
                continue;
            }
            final String name = d.getName().tip().toString();
            final TableColumn<Feature, String> col = new TableColumn<>(name);
            col.setCellValueFactory(cell -> new SimpleStringProperty(String.valueOf(cell.getValue().getPropertyValue(name))));
            table.getColumns().add(col);
        }
        table.setItems(FXCollections.observableArrayList(layer.getCollection()));
        table.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<Feature>) c -> {
            final Set<FeatureId> ids = new HashSet<>();
            for (Feature f : table.getSelectionModel().getSelectedItems()) {
                ids.add(f.getIdentifier());
            }
            layer.setSelectionFilter(ids.isEmpty() ? null : new Id() {
                @Override
                public boolean evaluate(Object object) {
                    for (FeatureId id : ids) {
                        if (id.matches(object)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        });
    }
}
