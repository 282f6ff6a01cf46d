/*
 * Builds a JavaFX editor for a group of statements that share header values (tracking point, date,
 * remarks, observer, coordinates and similar), shown in text fields above a StatementTable of
 * per-statement columns. After Spring injection, init creates the table for the session protocol's
 * data type and leaves the header properties out of its columns. It also adds focus listeners to
 * twelve header fields. Each listener records the field value when focus arrives. When focus
 * leaves and the value has changed, it writes the new value to every statement in the table.
 * Replacing the table's item list refills the header fields from the first statement, and rows
 * added with the add action are pre-filled from the current header values.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.apache.sis.util.ArgumentChecks;
import org.geotoolkit.gui.javafx.util.TaskManager;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses pass their statement class to the constructor, and the FXML loader fills the ui
 * fields before init runs.
 */
public abstract class AbstractCustomStatementEditor<T extends Statement> extends BorderPane implements StatementEditor<T> {
    
    @Autowired
    protected Session session;
    
    @FXML
    protected TextField uiName;
    
    @FXML
    protected DatePicker uiDate;
    
    @FXML
    protected TextArea uiRemarks;
    
    @FXML
    protected TextField uiObsv;
    @FXML
    protected TextField uiOrg; 
    @FXML
    protected TextField uiNumrel; 
    @FXML
    protected TextField uiTps; 
    @FXML
    protected TextField uiAmb; 
    @FXML
    protected TextField uiNap; 
    @FXML
    protected TextField uiProfnap; 
    
    @FXML
    protected TextField uiAlt; 
    
    @FXML
    protected TextField uiX; 
    @FXML
    protected TextField uiY;
    
    @FXML
    protected TextField uiX2; 
    @FXML
    protected TextField uiY2;
    
    @FXML
    protected BorderPane uiObsContainer;
    
    @FXML
    protected Button uiDelete;
    
    /**
     * Stays null when the protocol's data type is not a subtype of dataType; getItems, setItems,
     * itemsProperty and focusOn dereference it without a check, whereas the action and
     * itemsChanged methods test for null.
     */
    protected StatementTable<T> uiStatementTable;
    
    /**
     * Upper bound checked in init: the table is built only when the protocol's type is this class
     * or a subtype of it.
     */
    protected final Class<T> dataType;
    
    /**
     * Each old* field holds its header field's value from the moment focus arrived, and is
     * compared with the current value when focus leaves.
     */
    private String oldName = null;
    private LocalDate oldDate = null;
    private String oldRemarks = null;
    private String oldObsv = null;
    private String oldOrg = null;
    private String oldX = null;
    private String oldY = null;
    private String oldNumrel = null;
    private String oldAmb = null;
    private String oldNap = null;
    private String oldProfnap = null;
    private String oldTps = null;
    
    protected String oldAlt = null;
    protected String oldX2 = null;
    protected String oldY2 = null;
    
    /**
     * Holds the descriptor name of the first editable PropertyColumn and is recomputed whenever
     * the table's column list changes.
     */
    private final StringProperty firstEditionColumn = new SimpleStringProperty();
    
    protected AbstractCustomStatementEditor(Class<T> dataType) {
        // Fails fast on a null class, because init and getDataType rely on it.
        ArgumentChecks.ensureNonNull("Data type", dataType);
        this.dataType = dataType;
    }
    
    @PostConstruct
    protected void init() {
        try {
            // This local shadows the dataType field: it is the protocol's concrete type, while
            // getDataType() returns the bound given to the constructor.
            final Class<? extends Statement> dataType = session.getDataContext().getProtocol().getDataType();
            if (getDataType().isAssignableFrom(dataType)) {
                // Raw cast because the protocol type is only known as a Statement subtype; the
                // ignored properties are edited through the header fields, not as columns.
                uiStatementTable = new StatementTable<>((Class)dataType, getFieldsToIgnore());
                uiStatementTable.setMinHeight(30);
                uiStatementTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

                // Scans the columns in order and stops at the first editable PropertyColumn; if
                // none qualifies, the previous value is kept.
                InvalidationListener listener = (Observable obs) -> {
                    for (TableColumn col : uiStatementTable.getColumns()) {
                        if (col.isEditable() && (col instanceof PropertyColumn)) {
                            firstEditionColumn.set(((PropertyColumn) col).descriptor.getName());
                            break;
                        }
                    }
                };
                uiStatementTable.getColumns().addListener(listener);
                // Called once by hand so that the value reflects the columns already present,
                // since the listener only fires on later changes.
                listener.invalidated(uiStatementTable.getColumns());
                uiObsContainer.setCenter(uiStatementTable);

                // Each header field gets its own handler; every handler records the value on focus
                // gain and propagates it to all rows on focus loss.
                uiName.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    nameFocusChanged(obs, oldValue, newValue);
                });

                uiDate.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    dateFocusChanged(obs, oldValue, newValue);
                });

                uiRemarks.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    remarksFocusChanged(obs, oldValue, newValue);
                });

                uiObsv.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    obs2FocusChanged(obs, oldValue, newValue);
                });

                uiOrg.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    organismeFocusChanged(obs, oldValue, newValue);
                });
                
                uiX.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    xFocusChanged(obs, oldValue, newValue);
                });

                uiY.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    yFocusChanged(obs, oldValue, newValue);
                });
                
                uiNumrel.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    numreleveFocusChanged(obs, oldValue, newValue);
                });
                
                uiTps.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    tpsFocusChanged(obs, oldValue, newValue);
                });
                
                uiAmb.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    ambianceFocusChanged(obs, oldValue, newValue);
                });
                uiNap.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    nappeFocusChanged(obs, oldValue, newValue);
                });
                uiProfnap.focusedProperty().addListener((ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) -> {
                    profnapFocusChanged(obs, oldValue, newValue);
                });

                // Raw listener so the typed itemsChanged can be called with the list casts.
                uiStatementTable.itemsProperty().addListener((ChangeListener) (bs, oldValue, newValue) -> {
                    itemsChanged(bs, (List) oldValue, (List) newValue);
                });
                // Run once with null lists so that the header is cleared and the delete button is
                // bound before any items are set.
                itemsChanged(uiStatementTable.itemsProperty(), null, null);
            }
        } catch (Exception e) {
            RhomeoCore.LOGGER.log(Level.WARNING, "Cannot initialize statement table !", e);
            Label label = new Label("Impossible d'afficher la table des relevés.");
            label.getStyleClass().add("error-field");
            uiObsContainer.setCenter(label);
        }
    }

    @Override
    public ObservableList<T> getItems() {
        return uiStatementTable.getItems();
    }

    @Override
    public void setItems(ObservableList<T> items) {
        uiStatementTable.setItems(items);
    }

    @Override
    public ObjectProperty<ObservableList<T>> itemsProperty() {
        return uiStatementTable.itemsProperty();
    }
    
    /**
     * Statement properties that are edited through the header fields rather than table columns;
     * subclasses can override this to hide more.
     */
    protected String[] getFieldsToIgnore() {
        return new String[]{
            "trackingPoint",
            "date",
            "remarks",
            "observation",
            "organisme",
            "coordx",
            "coordy",
            "numreleve",
            "temps",
            "nappe",
            "profnappe",
            "ambiance"
        };
    }

    public Class<T> getDataType() {
        return dataType;
    }
    
    protected T initStatement() throws ReflectiveOperationException {
        // Instantiates the protocol's concrete type through its no-argument constructor, so the
        // new row matches the table's class; reflective failures propagate to the caller.
        final T data = (T) session.getDataContext().getProtocol().getDataType().newInstance();
        // A null, empty or whitespace-only name leaves the tracking point as the constructor set
        // it, while the other text values below are copied even when null.
        if (uiName.getText() != null && !uiName.getText().trim().isEmpty()) {
            data.setTrackingPoint(uiName.getText());
        }
        if (uiDate.getValue() != null) {
            data.setDate(uiDate.getValue());
        }
        data.setRemarks(uiRemarks.getText());
        data.setObservation(uiObsv.getText());
        data.setOrganisme(uiOrg.getText());
        data.setCoordx(uiX.getText());
        data.setCoordy(uiY.getText());
        data.setTemps(uiTps.getText());
        data.setAmbiance(uiAmb.getText());
        data.setNappe(uiNap.getText());
        data.setProfnappe(uiProfnap.getText());
        data.setNumreleve(uiNumrel.getText());
        return data;
    }
    
    @FXML
    protected void addStatement(ActionEvent evt) throws ReflectiveOperationException {
        // No-op when init did not build the table or no list is set.
        if (uiStatementTable == null || uiStatementTable.getItems() == null) return;
        
        T data = initStatement();
        
        uiStatementTable.getItems().add(data);
        
        // Position of the newly appended last row, with a null column.
        final TablePosition pos = new TablePosition(uiStatementTable, uiStatementTable.getItems().size() - 1, null);
        // A background task waits up to 100 ms on pos, then hands the position to
        // Rhomeo.editNextCell on the FX thread, so the button handler returns at once.
        TaskManager.INSTANCE.submit((Runnable) () -> {
            synchronized (pos) {
                try {
                    pos.wait(100);
                } catch (InterruptedException ex) {
                    Rhomeo.LOGGER.log(Level.WARNING, null, ex);
                }
            }
            Platform.runLater((Runnable) () -> {
                Rhomeo.editNextCell(pos);
            });
        });
    }

    @FXML
    protected void deleteStatements(ActionEvent evt) {
        if (uiStatementTable == null || uiStatementTable.getItems() == null) return;
        
        // Copied because removing items changes the live selected-index list while it is being
        // iterated.
        final List<Integer> indices = new ArrayList<>(uiStatementTable.getSelectionModel().getSelectedIndices());
        // Remove from the highest index down so earlier removals don't shift later ones
        indices.sort(Collections.reverseOrder());
        
        // With selection {1, 3}, index 3 is removed first and then index 1, so both selected rows
        // go; ascending order would remove 1 and then the row that was at 4.
        for (int index : indices) {
            // The index is an unboxed int, so this calls remove(int) by position, not
            // remove(Object).
            uiStatementTable.getItems().remove(index);
        }
    }
    
    @Override
    public void focusOn(T item, String propertyName) {
        uiStatementTable.focusOn(item, propertyName);
    }
    
    /**
     * Called when the table's item list is replaced (not when rows are added), and once from init;
     * it syncs the header fields with the new list.
     */
    protected void itemsChanged(ObservableValue<? extends List> obs, List<T> oldItems, List<T> newItems) {
        // Released here and re-bound at the end to the current table's selection model.
        uiDelete.disableProperty().unbind();
        
        if (newItems != null && !newItems.isEmpty()) {
            
            // Header values come only from the first statement; the other statements' values are
            // not read.
            final T first = newItems.get(0);
            uiName.setText(first.getTrackingPoint());
            uiDate.setValue(first.getDate());
           
            uiOrg.setText(first.getOrganisme());
            uiObsv.setText(first.getObservation());
            uiX.setText(first.getCoordx());
            uiY.setText(first.getCoordy());
            uiAmb.setText(first.getAmbiance());
            uiNap.setText(first.getNappe());
            uiProfnap.setText(first.getProfnappe());
            uiNumrel.setText(first.getNumreleve());
            uiTps.setText(first.getTemps());
            uiRemarks.setText(first.getRemarks());
            if (uiStatementTable != null) {
                // Selecting the first row makes the selected item non-null, so the binding below
                // enables the delete button.
                uiStatementTable.getSelectionModel().selectFirst();
            }
        } else {
            
            
            // A null or empty list clears every header field.
            uiName.setText(null);
            uiDate.setValue(null);
            
            uiOrg.setText(null);
            uiObsv.setText(null);
            uiX.setText(null);
            uiY.setText(null);
            uiAmb.setText(null);
            uiNap.setText(null);
            uiProfnap.setText(null);
            uiNumrel.setText(null);
            uiTps.setText(null);
            uiRemarks.clear();
        }
        if (uiStatementTable != null) {
            uiDelete.disableProperty().bind(uiStatementTable.getSelectionModel().selectedItemProperty().isNull());
        }
        
        // Giving focus to the name field fires nameFocusChanged with true, which records oldName
        // as the value just loaded.
        uiName.requestFocus();
    }
    
    /**
     * Called on each focus change of the name field: a gain snapshots the text, and a loss writes
     * the text to every row only if Rhomeo.equivalent says it differs from the snapshot.
     */
    protected void nameFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String name = uiName.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldName = name;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldName, name)) {
            final Statement[] toUpdate = uiStatementTable.getItems().toArray(new Statement[uiStatementTable.getItems().size()]);
            for (int i = 0; i < toUpdate.length; i++) {
                toUpdate[i].setTrackingPoint(name);
            }
        }
    }
    
    protected void dateFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final LocalDate date = uiDate.getValue();
        if (Boolean.TRUE.equals(newValue)) {
            oldDate = date;
        } else if (oldDate != date && (oldDate == null || date == null || !oldDate.isEqual(date))) {
            final Statement[] toUpdate = uiStatementTable.getItems().toArray(new Statement[uiStatementTable.getItems().size()]);
            for (int i = 0; i < toUpdate.length; i++) {
                toUpdate[i].setDate(date);
            }
        }
    }
    
    /**
     * Same snapshot-and-propagate pattern as nameFocusChanged, applied to remarks.
     */
    protected void remarksFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String remarks = uiRemarks.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldRemarks = remarks;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldRemarks, remarks)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setRemarks(remarks);
            }
        }
    }
    
    /**
     * Same pattern for the observation field.
     */
    protected void obs2FocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String observ = uiObsv.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldObsv = observ;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldObsv, observ)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setObservation(observ);
            }
        }
    }
    
    /**
     * Same pattern for the organisme field.
     */
    protected void organismeFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String organisme = uiOrg.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldOrg = organisme;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldOrg, organisme)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setOrganisme(organisme);
            }
        }
    }
    
    /**
     * Same pattern for the X coordinate; uiX2 and uiY2 have no such handler here.
     */
    protected void xFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String x = uiX.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldX = x;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldX, x)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setCoordx(x);
            }
        }
    }
    
    /**
     * Same pattern for the Y coordinate.
     */
    protected void yFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String y = uiY.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldY = y;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldY, y)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setCoordy(y);
            }
        }
    }
    
    /**
     * Same pattern for the temps field.
     */
    protected void tpsFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String temps = uiTps.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldTps = temps;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldTps, temps)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setTemps(temps);
            }
        }
    }
    
    /**
     * Same pattern for the nappe field.
     */
    protected void nappeFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String nappe = uiNap.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldNap = nappe;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldNap, nappe)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setNappe(nappe);
            }
        }
    }
    
    /**
     * Same pattern for the profnappe field.
     */
    protected void profnapFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String profnap = uiProfnap.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldProfnap = profnap;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldProfnap, profnap)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setProfnappe(profnap);
            }
        }
    }
    
    /**
     * Same pattern for the ambiance field.
     */
    protected void ambianceFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String ambiance = uiAmb.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldAmb = ambiance;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldAmb, ambiance)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setAmbiance(ambiance);
            }
        }
    }
    
    /**
     * Same pattern for the numreleve field.
     */
    protected void numreleveFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String numreleve = uiNumrel.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldNumrel = numreleve;
        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldNumrel, numreleve)) {
            for (Statement st : uiStatementTable.getItems()) {
                st.setNumreleve(numreleve);
            }
        }
    }
}
