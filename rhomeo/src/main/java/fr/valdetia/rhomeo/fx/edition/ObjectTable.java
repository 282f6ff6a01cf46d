package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.core.RhomeoCore;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.sis.util.ArgumentChecks;

/**
 * A {@link TableView} to display a set of objects and their property values. Properties are
 * computed by introspection of the bean.
 * 
 * <p>Format and JavaFX magic heavily rely on the AbstractPropertyStatement content, and its ability
 * to manage its properties specifically.</p>
 * @param <T> This type should contain a {@link javafx.beans.property.ObjectProperty} for each of its property.
 */
public class ObjectTable<T> extends TableView<T> {

    private final Class<T> dataType;
    private final BeanInfo beanInfo;

    public ObjectTable(final Class objectType, final String... blackList) throws IntrospectionException {
        ArgumentChecks.ensureNonNull("Data type", objectType);
        this.dataType = objectType;
        // Introspection stops at Object, so getClass does not become a column.
        this.beanInfo = Introspector.getBeanInfo(objectType, Object.class);

        final Set<String> toIgnore;

        if (blackList != null && blackList.length > 0) {
            toIgnore = new HashSet<>(Arrays.asList(blackList));
        } else {
            toIgnore = Collections.EMPTY_SET;
        }

        final MethodDescriptor[] mds = beanInfo.getMethodDescriptors();
        final Map<String, Method> methods = new HashMap<>(mds.length);
        for (MethodDescriptor md: mds) {
            methods.put(md.getName(), md.getMethod());
        }

        // Labels and tooltips are read from a resource bundle only for types implementing
        // InternationalResource. A missing entry is logged at FINE and the descriptor's default
        // name is kept.
        final boolean bundleAvailable = InternationalResource.class.isAssignableFrom(dataType);
        boolean editable = false;

        for (PropertyDescriptor desc : beanInfo.getPropertyDescriptors()) {
            // Properties read by interface default methods (label, description) are not data.
            if (toIgnore.contains(desc.getName()) || (desc.getReadMethod() != null && desc.getReadMethod().isDefault())) {
                continue;
            } else {
                try {
                    if (bundleAvailable) {
                        try {
                            desc.setDisplayName(InternationalResource.getResourceString(dataType, desc.getName(), "label"));
                            desc.setShortDescription(InternationalResource.getResourceString(dataType, desc.getName(), "tooltip"));
                        } catch (Exception resourceException) {
                            RhomeoCore.LOGGER.log(Level.FINE, "No bundle available for property ".concat(desc.getName()), resourceException);
                        }
                    }
                    // Each column is bound through the bean's "<name>Property" method, for example
                    // abundanceProperty. A column that throws IllegalArgumentException is skipped
                    // with a warning.
                    final PropertyColumn<T> col = new PropertyColumn<>(desc, methods.get(desc.getName().concat("Property")));
                    if (col.isEditable()) editable = true;
                    getColumns().add(col);
                } catch (IllegalArgumentException e) {
                    RhomeoCore.LOGGER.log(Level.WARNING, "Cannot create a table column for property ".concat(desc.getName()), e);
                    continue;
                }
            }
        }
        // The table is editable as soon as any one column is.
        setEditable(editable);
        setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Sort columns based on the order of given node traversal. If a column title is not present in the provided list,
     * it will appear in the end of the list, following the same order than before.
     * 
     * @param orderedNames a set of column names in the desired order.
     */
    public void sortColumns(final String... orderedNames) {
        if (orderedNames == null || orderedNames.length < 1) {
            return;
        }
        sortColumns(Arrays.asList(orderedNames));
    }

    /**
     * Sort columns based on the order of given node traversal. If a column title is not present in the provided list,
     * it will appear in the end of the list, following the same order than before.
     * 
     * @param orderedNames a set of column names in the desired order.
     */
    public void sortColumns(final List<String> orderedNames) {
        if (orderedNames == null || orderedNames.isEmpty()) return;
        // Listed names come first, in list order; unlisted columns follow. PropertyColumns are
        // matched by property name, others by header text. With order [cd_nom, abundance], columns
        // [a, abundance, b, cd_nom] become [cd_nom, abundance, a, b].
        this.getColumns().sort((o1, o2) -> {
            final String firstName, secondName;
            if (o1 instanceof PropertyColumn) {
                firstName = ((PropertyColumn) o1).descriptor.getName();
            } else {
                firstName = o1.getText();
            }
            if (o2 instanceof PropertyColumn) {
                secondName = ((PropertyColumn) o2).descriptor.getName();
            } else {
                secondName = o2.getText();
            }
            final int firstOccur  = orderedNames.indexOf(firstName);
            final int secondOccur = orderedNames.indexOf(secondName);
            if (firstOccur < 0 && secondOccur < 0) {
                // Both unlisted: keep their previous relative order.
                return 0;
            } else if (secondOccur < 0) {
                return -1;
            } else if (firstOccur < 0) {
                return 1;
            } else {
                return orderedNames.indexOf(firstName) - orderedNames.indexOf(secondName);
            }
        });
    }

    public Class<T> getDataType() {
        return dataType;
    }

    /**
     * Find the parameter item and column, then edit or focus the corresponding cell.
     *
     * @param item an item present in table items.
     * @param propertyName a property name.
     */
    public void focusOn(final T item, String propertyName) {
        final int rowIndex = this.getItems().indexOf(item);

        // An item not in the table is ignored.
        if (rowIndex < 0) return;

        if (propertyName == null || (propertyName = propertyName.trim()).isEmpty()) {
            // Simply select the item, without focusing to a precise element of it.
            getSelectionModel().select(item);
        } else {
            for (TableColumn col: getColumns()) {
                // Columns are matched by property name, not header text. Editable cells enter edit
                // mode; others only take focus.
                if (col instanceof PropertyColumn && ((PropertyColumn) col).descriptor.getName().equals(propertyName)) {
                    // row, column coordinates found, let's give focus.
                    if (col.isEditable()) {
                        this.edit(rowIndex, col);
                    } else {
                        getFocusModel().focus(rowIndex, col);
                    }

                    break;
                }
            }
        }
    }
}
