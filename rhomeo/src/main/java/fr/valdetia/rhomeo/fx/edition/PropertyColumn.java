/*
 * Shows one bean property of the row objects as an editable table column, read and written through
 * reflection. The constructor picks how cell values are read: an observable getter returning the
 * row's own JavaFX value, or the plain getter wrapped in a new SimpleObjectProperty. It then reads
 * an optional RefersTo annotation, builds the editor through initEditor, and makes the column
 * editable only while an editor exists. Every PropertyCell shares the column's single editor
 * component, shows converted text when not editing, writes values back, and styles itself from
 * bean validation. One static KeyHandler serves all cells and points at one editing cell at a
 * time.
 */
package fr.valdetia.rhomeo.fx.edition;

import com.vividsolutions.jts.geom.Geometry;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.util.RelationResolver;

import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.collections.MapChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.sis.parameter.ParameterBuilder;
import org.apache.sis.util.ArgumentChecks;
import org.apache.sis.util.Numbers;
import org.geotoolkit.gui.javafx.parameter.FXValueEditor;
import org.geotoolkit.gui.javafx.parameter.FXValueEditorSpi;
import org.geotoolkit.gui.javafx.util.ComboBoxCompletion;
import org.opengis.parameter.ParameterDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Defines a table column where cell can be edited.
 *
 * @param <T> The rows object type.
 *
 */
@Component
@Scope("prototype")
public class PropertyColumn<T> extends TableColumn<T, Object> {

    /**
     * A keyhandler which manages keyboard keys for all the table cells.
     */
    static final KeyHandler KEY_HANDLER = new KeyHandler();

    /**
     * Fallback converter used whenever no referent-based converter can be built; shared by all
     * columns.
     */
    static final StringConverter BASIC_CONVERTER = new BasicConverter();

    /**
     * Used by checkValue to validate each displayed value against the row's class.
     */
    @Autowired
    private Validator validator;

    /**
     * Supplies the choice list in initEditor and the referenced target objects in
     * getOrCreateTextConverter.
     */
    @Autowired
    RelationResolver resolver;

    /**
     * Accessor description of the represented property.
     */
    final PropertyDescriptor descriptor;

    /**
     * Property is a writable observable value.
     */
    final boolean isWritableValue;

    /**
     * Method allowing to write property.
     */
    final Method writeMethod;

    /**
     * Method allowing to read property.
     */
    final Method readMethod;

    /**
     * Method allowing to retrieve JavaFx property.
     */
    final Method observableGetter;

    /**
     * Reference to a foreigner key target object.
     */
    final RefersTo referent;

    /**
     * Property editor instance for current property. Null when {@linkplain #isEditable} is false.
     */
    public final SimpleObjectProperty<FXValueEditor> editorProperty = new SimpleObjectProperty<>();

    /**
     * Species property must show text value.
     */
    final boolean isSpecies;

    /**
     * Cache for the converter built by getOrCreateTextConverter; once collected, the next call
     * rebuilds it from the resolver.
     */
    private WeakReference<StringConverter> textConverterRef;

    /**
     * Rebuilds the editor when references are loaded. The data context holds it weakly, so a
     * discarded column is not kept alive.
     */
    private MapChangeListener referencesListener;

    /**
     * Creates a new column for given property.
     *
     * @param desc Property descriptor. Must not be null.
     * @param observableGetter If not null this method will be used instead of normal getter to extract values.
     */
    public PropertyColumn(final PropertyDescriptor desc, Method observableGetter) {
        // A null descriptor fails here, before any field is set.
        ArgumentChecks.ensureNonNull("Property descriptor", desc);
        // Runs before any use of the autowired validator and resolver fields, which initEditor
        // below needs.
        Session.getInstance().injectDependencies(this);
        this.descriptor = desc;
        writeMethod = desc.getWriteMethod();
        readMethod = desc.getReadMethod();
        this.observableGetter = observableGetter;
        // A return type implementing both WritableValue and ObservableValue, such as a JavaFX
        // Property, counts as writable because that test comes first.
        boolean tmpIsProperty = false;
        boolean isObservableValue = false;
        if (observableGetter != null) {
            final Class<?> observableType = observableGetter.getReturnType();
            if (WritableValue.class.isAssignableFrom(observableType)) {
                tmpIsProperty = true;
            } else if (ObservableValue.class.isAssignableFrom(observableType)) {
                isObservableValue = true;
            }
        }
        this.isWritableValue = tmpIsProperty;

        // Observable getters take priority over the plain read method; with neither, the
        // constructor throws.
        if (isWritableValue || isObservableValue) {
            // cell value factory definition
            setCellValueFactory((TableColumn.CellDataFeatures<T, Object> cellData) -> {
                try {
                    // Returns the row's own observable, so the cell follows later changes to it.
                    return (ObservableValue) observableGetter.invoke(cellData.getValue());
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    RhomeoCore.LOGGER.log(Level.WARNING, "Cannot acces observable property " + desc.getName(), ex);
                }
                // On reflection failure the cell receives no observable value and is logged at
                // WARNING.
                return null;
            });
        } else if (readMethod != null) {
            // cell value factory definition
            readMethod.setAccessible(true);
            setCellValueFactory((TableColumn.CellDataFeatures<T, Object> cellData) -> {
                try {
                    // Wraps a snapshot of the getter result; later changes to the bean are not
                    // seen until the cell value is requested again.
                    return new SimpleObjectProperty(readMethod.invoke(cellData.getValue()));
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    RhomeoCore.LOGGER.log(Level.WARNING, "Cannot acces property " + desc.getName(), ex);
                }
                return null;
            });
        } else {
            throw new IllegalArgumentException("Cannot extract values from given property descriptor !");
        }

        // The annotation is searched on the plain getter first, then on the observable getter.
        RefersTo tmpReferent = null;
        if (readMethod != null) {
            tmpReferent = readMethod.getAnnotation(RefersTo.class);
        }
        if (tmpReferent == null  && observableGetter != null ) {
            tmpReferent = observableGetter.getAnnotation(RefersTo.class);
        }
        referent = tmpReferent;
        // Species columns are those whose referent property is "cd_nom"; they get the text-based
        // sort below and hide a zero value.
        isSpecies = referent == null ? false : "cd_nom".equals(referent.property());

        //listen for reference loading
        if (referent!=null && Reference.class.isAssignableFrom(referent.type())) {
            try {
                // Kept in a field because the map only holds it through a WeakMapChangeListener;
                // without the field it could be collected at once.
                referencesListener = (MapChangeListener) (change) -> {
                    if (referent.type().equals(change.getKey())) {
                        // Reloading the references for this referent type rebuilds the choice list
                        // and replaces the editor.
                        initEditor();
                    }
                };
                // Failure to reach the data context is logged at FINE only; the editor is then
                // built once and never refreshed.
                Session.getInstance().getDataContext().getReferences().addListener(new WeakMapChangeListener(referencesListener));
            } catch (Exception e) {
                Rhomeo.LOGGER.log(Level.FINE, "Cannot listen on data context changes.", e);
            }
        }

        // cell factory
        initEditor();
        // Each call creates a new cell; all cells display the same editor component taken from
        // editorProperty.
        setCellFactory((column) -> {
            return createPropertyCell(column);
        });

        // editable for cells
        editableProperty().bind(editorProperty.isNotNull());

        // table column initialization
        setText(desc.getDisplayName());

        // feature remarks in tool tip
        String remarks = desc.getShortDescription();
        // The assignment inside the condition trims the remarks. java.beans returns the display
        // name when no short description was set, so that case shows no icon.
        if (remarks != null && !remarks.equals(desc.getDisplayName()) && !(remarks = remarks.trim()).isEmpty()) {
            // Icon label in the FontAwesome font set below; hovering it shows the remarks.
            final Label label = new Label("\uF05A");
            label.setTooltip(new Tooltip(remarks));
            label.setStyle("-fx-font-family: FontAwesome; -fx-font-size:16;");
            setGraphic(label);
        }

        // add specific sort for species
        if (isSpecies) {
            // Nulls sort last, then values compare by their displayed text rather than by their
            // keys. Example: keys 5 and 12 mapped to "Zea" and "Abies" sort 12 before 5.
            setComparator((Object o1, Object o2) -> {
                if (o1 == o2) return 0;
                if (o1 == null) return 1;
                if (o2 == null) return -1;
                if (o1.equals(o2)) return 0;
                final StringConverter converter = getOrCreateTextConverter();
                final String s1 = converter.toString(o1);
                final String s2 = converter.toString(o2);
                // Reference equality also covers both strings being null.
                if (s1 == s2) return 0;
                if (s1 == null) return 1;
                if (s2 == null) return -1;
                return s1.compareTo(s2);
            });
        }
    }

    /**
     * Builds an editor only when the property can be written. A referent with a resolvable choice
     * list gives an enumerated parameter, so usually a combo box; otherwise the editor is chosen
     * from the property type alone. If no editor is found, editorProperty keeps its previous
     * value.
     */
    private void initEditor() {
        if (isWritableValue || writeMethod != null) {
            // Stays null when there is no referent or the resolver fails, which selects the
            // free-value parameter below.
            Set possibleValues = null;
            if (referent != null) {
                try {
                    possibleValues = resolver.getPossibleValues(referent);
                } catch (Exception ex) {
                    RhomeoCore.LOGGER.log(Level.WARNING, "Cannot load choice list for property " + descriptor.getName(), ex);
                }
            }
            ParameterBuilder builder = new ParameterBuilder()
                    .addName(descriptor.getName())
                    .setRequired(false);
            final ParameterDescriptor parameterDescriptor;
            if (possibleValues != null) {
                // Primitive types are boxed for the enumeration, e.g. int.class becomes
                // Integer.class, so the array of possible values matches the type.
                parameterDescriptor = builder.createEnumerated((Class) Numbers.primitiveToWrapper(descriptor.getPropertyType()), possibleValues.toArray(), null);
            } else {
                parameterDescriptor = builder.create(descriptor.getPropertyType(), null);
            }
            // An empty result leaves the column non-editable through the binding on
            // editorProperty.
            Optional<FXValueEditor> editor = FXValueEditorSpi.findEditor(parameterDescriptor);
            if (editor.isPresent()) {
                final FXValueEditor tmpEditor = editor.get();
                Optional<ComboBox> optCombo = Rhomeo.findComboBox(tmpEditor.getComponent());
                if (optCombo.isPresent()) {
                    final ComboBox cBox = optCombo.get();
                    // Stored in the combo box properties map under the key
                    // "comboBoxRowsToMeasureWidth", with value 7.
                    cBox.getProperties().put("comboBoxRowsToMeasureWidth", 7);
                    // text converter for combobox to show entity names when using object id.
                    setConverter(cBox);
                    // A failure to make the box editable is logged at FINE, and completion is
                    // still attached.
                    try {
                        // to allow auto completion work
                        cBox.setEditable(true);
                    } catch (RuntimeException e) {
                        Rhomeo.LOGGER.log(Level.FINE, e.getLocalizedMessage(), e);
                    }
                    // add auto completion behaviour
                    ComboBoxCompletion.autocomplete(cBox);

                    // Whenever the combo box gains focus, it fires a synthetic key release with an
                    // undefined code, so key-release handlers run without a real keystroke.
                    cBox.focusedProperty().addListener((obs, oldVal, newVal) -> {
                        if (newVal) {
                            cBox.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.UNDEFINED, false, false, false, false));
                        }
                    });
                } else {
                    // Editors without a combo box are passed to prepareSpinners instead.
                    Rhomeo.prepareSpinners(tmpEditor.getComponent());
                }
                // Setting a non-null editor makes the column editable through the binding in the
                // constructor.
                editorProperty.set(tmpEditor);
            }
        }
    }

    /**
     * Cells are created fresh; they share state only through the column's fields and the static
     * KEY_HANDLER.
     */
    private PropertyCell createPropertyCell(TableColumn column) {
        return new PropertyCell();
    }

    public PropertyDescriptor getTarget() {
        return descriptor;
    }

    /**
     * Sets on given combo box a {@link StringConverter} based on the text representation of properties,
     * which also looks up typed text among the combo box items.
     *
     * @param cBox The combo box to configure.
     */
    private void setConverter(final ComboBox cBox) {
        //used for comboboxes with ids
        final StringConverter baseConverter = getOrCreateTextConverter();
        // Wraps the text converter so that typed text unknown to it can still match a combo item.
        final StringConverter converter = new StringConverter() {
            @Override
            public String toString(Object object) {
                return baseConverter.toString(object);
            }

            @Override
            public Object fromString(String string) {
                // Empty or null text means "no value".
                if (string == null || string.isEmpty()) {
                    return null;
                }
                // When the base converter cannot map the text, the first item whose toString
                // equals it is returned. Example: typing "Zea" returns the item printing as "Zea"
                // if the referent map has no such entry.
                Object firstGuess = baseConverter.fromString(string);
                if (firstGuess == null) {
                    // we try to find given string in combo items.
                    for(Object o : cBox.getItems()) {
                        if (Objects.equals(string, o.toString())) return o;
                    }
                }
                return firstGuess;
            }
        };
        cBox.setConverter(converter);
    }

    /**
     * Builds a converter from the target objects of {@link #referent}, using the extractor declared for it.
     * If the target objects cannot be found, a basic converter is returned.
     *
     * @return {@link StringConverter}
     */
    private StringConverter getOrCreateTextConverter() {
        // Returns the cached converter while it has not been collected.
        StringConverter converter = textConverterRef == null ? null : textConverterRef.get();
        if (converter != null) {
            return converter;
        }
        if (referent != null) {
            try {
                // Each target object's key, taken by the extractor, maps to its toString. On
                // duplicate keys the last target iterated wins.
                final Set targets = resolver.getTargetObjects(referent);
                final Function extractor = RelationResolver.acquireExtractor(referent);
                final Map<Object, String> refMap = new HashMap<>(targets.size());
                for (Object o : targets) {
                    refMap.put(extractor.apply(o), o.toString());
                }
                // Shows a referenced object's name for a stored key value; keys missing from the
                // map fall back to BASIC_CONVERTER.
                converter = new StringConverter() {
                    @Override
                    public String toString(Object object) {
                        // For species columns, 0 displays as an empty cell, like null.
                        if (object == null || (isSpecies && object.equals(Integer.valueOf(0)))) {
                            return null;
                        }
                        final String str = refMap.get(object);
                        if (str != null) {
                            return str;
                        }
                        return BASIC_CONVERTER.toString(object);
                    }

                    @Override
                    public Object fromString(String fstring) {
                        if (fstring == null || fstring.isEmpty()) {
                            return null;
                        }
                        // A linear search returns the key of the first entry with exactly this
                        // text. With duplicate names, the HashMap iteration order decides which
                        // key is returned.
                        for(Map.Entry<Object, String> entry : refMap.entrySet()) {
                            if (fstring.equals(entry.getValue())) {
                                return entry.getKey();
                            }
                        }
                        // BASIC_CONVERTER parses nothing, so text matching no name gives null.
                        return BASIC_CONVERTER.fromString(fstring);
                    }
                };

            } catch (Exception e) {
                // On failure nothing is cached, so every later call retries the resolver before
                // falling back.
                Rhomeo.LOGGER.log(Level.FINE, "Cannot tune combobox cells.", e);
            }
        }
        if (converter == null) {
            return BASIC_CONVERTER;
        } else {
            // Combo boxes keep the converter strongly through the wrapper built in setConverter;
            // only otherwise unreferenced converters can be collected.
            textConverterRef = new WeakReference<>(converter);
            return converter;
        }
    }


    /**
     * Text-only converter: geometries show a fixed message, floats two decimals, other objects
     * String.valueOf.
     */
    private static class BasicConverter extends StringConverter<Object> {

        @Override
        public String toString(Object object) {
            // Geometries show a fixed message instead of their full text.
            if (object instanceof Geometry) {
                return "Objet trop complexe pour affichage";
            }
            // Float and double values use RhomeoCore.SECOND_DECIMAL_FORMAT.
            if (object != null && Numbers.isFloat(object.getClass())) {
                return RhomeoCore.SECOND_DECIMAL_FORMAT.format(object);
            }
            // An empty value shows an empty cell.
            return object == null ? null : String.valueOf(object);
        }

        @Override
        public Object fromString(String string) {
            // Never parses: any text converts to null.
            return null;
        }
    };

    /**
     * Manages "Enter", "Tab" and "Escape" keys on editable cells.
     */
    static class KeyHandler implements EventHandler<KeyEvent> {

        /**
         * The cell currently editing; set by addKeyHandling and cleared by removeKeyHandling. Keys
         * do nothing while it is null.
         */
        AutoCommitableTableCell target;

        @Override
        public void handle(KeyEvent evt) {
            // Events arriving while no cell is editing pass through untouched.
            if (target == null) return;
            // Only key releases trigger commit, move or cancel; other key events are checked for
            // TAB only.
            if (KeyEvent.KEY_RELEASED.equals(evt.getEventType())) {
                switch (evt.getCode()) {
                    case ENTER:
                        target.commitEdit();
                        evt.consume();
                        break;
                    case TAB:
                        // The editing position is read before commitEdit ends the edit. If none is
                        // recorded, row 0 with no column is used as the starting point.
                        final TableView tableView = target.getTableView();
                        TablePosition currentCell = tableView.getEditingCell();
                        if (currentCell == null) {
                            currentCell = new TablePosition(tableView, 0, null);
                        }
                        target.commitEdit();
                        // Moves editing to the cell after the one that was just committed.
                        Rhomeo.editNextCell(currentCell);
                        evt.consume();
                        break;
                    case ESCAPE:
                        target.cancelEdit();
                        evt.consume();
                }
            } else {
                // Pressed and typed TAB events are consumed, so they do not move focus before the
                // release handler above runs.
                switch (evt.getCode()) {
                    case TAB:
                        evt.consume();
                }
            }
        }
    }

    /**
     * Shows text when idle and the shared editor while editing, and restyles itself after every
     * update from validation.
     */
    private class PropertyCell extends AutoCommitableTableCell<T, Object> {

        /**
         * True only between a successful startEdit and the next commit or cancel; updateItem shows
         * the editor only while it is set.
         */
        boolean edition = false;

        EventHandler<MouseEvent> enteredOnError;
        /**
         * A single listener instance, so removeGraphic can detach exactly what updateItem
         * attached.
         */
        final ChangeListener<Boolean> focusListener = (obs, oldValue, newValue) -> focusChanged(obs, oldValue, newValue);

        public PropertyCell() {
        }

        @Override
        public void cancelEdit() {
            // The flag is cleared first, so the explicit updateItem below renders text instead of
            // the editor again.
            edition = false;
            super.cancelEdit();
            // Re-reads the value from the column, so the cell shows the stored value and not what
            // was typed.
            updateItem(getTableColumn().getCellData(getTableRow().getIndex()), false);
            removeKeyHandling();
        }

        @Override
        public void commitEdit() {
            // Commits whatever the shared editor currently holds.
            commitEdit(editorProperty.get().valueProperty().getValue());
        }

        @Override
        public void commitEdit(Object newValue) {
            if (isWritableValue) {
                // Writable properties are updated through the row's own observable; otherwise the
                // setter is invoked on the row item.
                WritableValue property = (WritableValue) getTableColumn().getCellObservableValue(getTableRow().getIndex());
                property.setValue(newValue);
            } else {
                try {
                    writeMethod.invoke(getTableRow().getItem(), newValue);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    // A failed write is only logged; the edit still ends below.
                    RhomeoCore.LOGGER.log(Level.WARNING, "Cannot commit value !", ex);
                }
            }
            edition = false;
            super.commitEdit(newValue);
            removeKeyHandling();
            // Also removes the editor's key-release handler if removeKeyHandling found no target.
            editorProperty.get().getComponent().removeEventHandler(KeyEvent.KEY_RELEASED, KEY_HANDLER);
        }

        @Override
        public void startEdit() {
            // Set before super.startEdit, then replaced by the real editing state, so it ends
            // false when the table refuses the edit.
            edition = true;
            super.startEdit();
            edition= isEditing();
            if (!edition) {
                return;
            }
            FXValueEditor editor = editorProperty.get();
            if (editor != null && (isWritableValue || writeMethod != null)) {
                // The editor is loaded with this cell's value before keys are captured, so the
                // user starts editing from the current value.
                editor.valueProperty().setValue(getItem());
                addKeyHandling();
            } else {
                // Reached when the editor is missing or the property has no way to be written.
                throw new IllegalStateException("Cannot start edition on not editable cell.");
            }
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            // always transmit to super class.
            super.updateItem(item, empty);
            // now clear current graphic if necessary.
            if (edition && !empty) {
                // While editing, the text is cleared and the shared editor becomes the graphic. It
                // is stretched to the cell's preferred size, with a zero minimum so it can shrink.
                setText(null);
                Node node = editorProperty.get().getComponent();
                if (node instanceof Region) {
                    Region r = (Region) node;
                    r.setMinSize(0, 0);
                    r.prefWidthProperty().bind(prefWidthProperty());
                    r.prefHeightProperty().bind(prefHeightProperty());
                }
                setGraphic(node);
                // When a combo box is present, focus and the focus listener go to it rather than
                // to its container.
                Optional<ComboBox> opt = Rhomeo.findComboBox(node);
                if (opt.isPresent()) {
                    node = opt.get();
                }
                node.requestFocus();
                // Losing focus later commits through focusChanged.
                node.focusedProperty().addListener(focusListener);
            } else {
                // Outside editing, the editor is detached and the text comes from the
                // referent-aware converter.
                removeGraphic();
                if (empty) {
                    setText(null);
                } else {
                    setText(getOrCreateTextConverter().toString(item));
                }
            }
            //check if value is valid or not.
            checkValue(item, empty);
        }

        /**
         * Focus loss commits only during an edit, so detaching the editor does not commit twice.
         */
        private void focusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, boolean newValue) {
            if (edition && !newValue) {
                commitEdit();
            }
        }

        /**
         * Unbind table column prefwidth and height properties then clear any displayed editor.
         */
        private void removeGraphic() {
            // Undoes the size bindings and focus listener added by updateItem, on the same node
            // updateItem chose.
            Node graphic = getGraphic();
            if (graphic != null) {
                if (graphic instanceof Region) {
                    Region r = (Region) graphic;
                    r.prefWidthProperty().unbind();
                    r.prefHeightProperty().unbind();
                }
                Optional<ComboBox> opt = Rhomeo.findComboBox(graphic);
                if (opt.isPresent()) {
                    graphic = opt.get();
                }
                graphic.focusedProperty().removeListener(focusListener);
            }
            setGraphic(null);
        }

        /**
         * Validates the value as if it were set on the row's property. Empty cells and cells
         * without a row are never marked.
         */
        public void checkValue(Object value, boolean isEmpty) {
            Object rowItem;
            if (isEmpty || getTableRow() == null) {
                rowItem = null;
            } else {
                rowItem = getTableRow().getItem();
            }

            final Set<ConstraintViolation> result;
            if (rowItem == null) {
                result = Collections.EMPTY_SET;
            } else {
                // validateValue checks the value against the row class's constraints for this
                // property name without changing the row.
                result = (Set) validator.validateValue(rowItem.getClass(), descriptor.getName(), value);
            }
            if (!result.isEmpty()) {
                int warningNumber = 0;
                for (ConstraintViolation cv : result) {
                    if (cv.getConstraintDescriptor().getPayload().contains(Warning.class)) {
                        warningNumber++;
                    }
                }
                // The cell is marked warning only when every violation carries the Warning
                // payload; any other violation marks it error. Example: 2 violations with 1
                // warning gives error-field.
                if (warningNumber >= result.size()) {
                    this.getStyleClass().remove("error-field");
                    if (!this.getStyleClass().contains("warning-field")) {
                        this.getStyleClass().add("warning-field");
                    }
                } else {
                    this.getStyleClass().remove("warning-field");
                    if (!this.getStyleClass().contains("error-field")) {
                        this.getStyleClass().add("error-field");
                    }
                }
                // The tooltip lists the violation messages; each style class is kept at most once.
                createErrorTooltip(result).ifPresent(tip -> this.setTooltip(tip));
            } else {
                setTooltip(null);
                getStyleClass().removeAll("error-field", "warning-field");
            }
        }

        /**
         * Create an information tooltip for invalid fields.
         *
         * @param errors list of Violated Constraint from the bean validation.
         * @return an optional tooltip. Never {@code null}
         */
        private Optional<Tooltip> createErrorTooltip(Collection<ConstraintViolation> errors) {
            // A single violation shows its plain message. Several show one bullet line each, e.g.
            // two give "∙ a" newline "∙ b".
            if (errors != null && !errors.isEmpty()) {
                String text;
                if (errors.size() == 1) {
                    text = errors.iterator().next().getMessage();
                } else {
                    final Iterator<ConstraintViolation> it = errors.iterator();
                    StringBuilder builder = new StringBuilder("\u2219 ");
                    if (it.hasNext()) {
                        builder.append(it.next().getMessage());
                    }
                    while (it.hasNext()) {
                        builder.append(System.lineSeparator()).append("\u2219 ").append(it.next().getMessage());
                    }
                    text = builder.toString();
                }
                Tooltip tip = new Tooltip(text);
                tip.getStyleClass().add("info-popup");
                return Optional.of(tip);
            }
            return Optional.empty();
        }

        /**
         * Manages "Enter", "Tab" and "Escape" keys on editable cells.
         * Should be set on edition graphic pane and on cell itself.
         */
        private void addKeyHandling() {
            // Only one cell holds the shared handler at a time, so the previous editing cell is
            // detached first.
            if (KEY_HANDLER.target != null) {
                removeKeyHandling();
            }
            KEY_HANDLER.target = this;
            // The handler listens for releases on the cell. The filter on all key events lets it
            // swallow TAB presses before focus moves. A third registration covers releases
            // reaching the editor component.
            this.addEventHandler(KeyEvent.KEY_RELEASED, KEY_HANDLER);
            this.addEventFilter(KeyEvent.ANY, KEY_HANDLER);
            editorProperty.get().getComponent().addEventHandler(KeyEvent.KEY_RELEASED, KEY_HANDLER);
        }

        private void removeKeyHandling() {
            // No editing cell means no handler is registered.
            if (KEY_HANDLER == null || KEY_HANDLER.target == null) return;
            KEY_HANDLER.target.removeEventHandler(KeyEvent.KEY_RELEASED, KEY_HANDLER);
            KEY_HANDLER.target.removeEventFilter(KeyEvent.ANY, KEY_HANDLER);
            // Detached from the editor component too, since every cell registers on the same
            // shared component.
            editorProperty.get().getComponent().removeEventHandler(KeyEvent.KEY_RELEASED, KEY_HANDLER);
            KEY_HANDLER.target = null;
        }
    }

}
