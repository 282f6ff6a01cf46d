/*
 * Edits flora statements for one survey, with a header of shared values above the statement table:
 * a physionomy combo, plus altitude and second X/Y coordinate text fields. Values flow both ways
 * between the header and the rows. When the table's items change, itemsChanged fills the header
 * from the first statement. When the user changes the combo, or leaves a text field after changing
 * it, the value is written into every row. initStatement starts new rows with the current header
 * values, and getFieldsToIgnore hides those properties from the table columns because the header
 * edits them. The nested Spi hands out a fresh editor on each request.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.api.ui.StatementEditorSpi;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p02.FloreStatement;
import fr.valdetia.rhomeo.protocol.p02.list.PhysionomyFlore;

import java.util.Arrays;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * UI to pre-fill the pre-filltable {@link FloreStatement} object.
 * 
 */
@Component
@Scope("prototype")
public class FXFloreEditor extends AbstractCustomStatementEditor<FloreStatement> {

    /**
     * Header control for the physionomy shared by all rows; a change of its value runs
     * physionomyChanged.
     */
    @FXML
    private ComboBox<PhysionomyFlore> uiPhysio;

    public FXFloreEditor() {
        super(FloreStatement.class);
        // uiPhysio is only declared with @FXML, so this load must fill it before the listener and
        // combo setup below use it.
        Rhomeo.loadFXML(this, FXFloreEditor.class);
        // Header values are pushed to the rows when their field loses the focus.
        uiAlt.focusedProperty().addListener(this::altitudeFocusChanged);
        uiX2.focusedProperty().addListener(this::coordx2FocusChanged);
        uiY2.focusedProperty().addListener(this::coordy2FocusChanged);

        Rhomeo.initComboBox(uiPhysio, FXCollections.observableList(Arrays.asList(PhysionomyFlore.values())));
        // Runs physionomyChanged only when the selected value actually changes, including a change
        // to null.
        uiPhysio.valueProperty().addListener((ChangeListener<PhysionomyFlore>) (obs, old, newValue) -> physionomyChanged(obs, old, newValue));
        // Shows each physionomy as its code, " - ", then its value; fromString reverses this by
        // reading the code back from the text.
        uiPhysio.setConverter(new StringConverter<PhysionomyFlore>() {
            @Override
            public String toString(PhysionomyFlore object) {
                if (object == null) {
                    return null;
                }
                return new StringBuilder(object.getCode())
                        .append(" - ").append(object.getValue()).toString();
            }

            @Override
            public PhysionomyFlore fromString(String string) {
                // Null or blank text means no selection. Otherwise the trimmed text is cut at its
                // first whitespace character, so "code - label" gives "code", and an unknown code
                // gives null.
                if (string == null || (string = string.trim()).isEmpty()) {
                    return null;
                } else {
                    final String phyCode = string.split("\\s")[0];
                    return RhomeoCore.<PhysionomyFlore>getByCode(PhysionomyFlore.class, phyCode)
                            .orElse(null);
                }
            };
        });
    }

    @Override
    protected void init() {
        super.init();
        // The table may not exist yet; when it does, the cd_nom and abundance columns are moved to
        // the front in that order.
        if (uiStatementTable != null) {
            uiStatementTable.sortColumns(Arrays.asList("cd_nom", "abundance"));
        }
    }

    /**
     * @return a list of property to ignore in final table.
     * Some of them are treated with an alternative combo box UI.
     */
    @Override
    protected String[] getFieldsToIgnore() {
        // The five header-edited names take slots 0 to 4 and the inherited names are copied after
        // them. With two inherited names the result has seven entries, the inherited ones at
        // indices 5 and 6.
        String[] toIgnore = super.getFieldsToIgnore();
        String[] overrided = new String[toIgnore.length +5];
        overrided[0] = "physionomy";
        overrided[1] = "strate";
        overrided[2] = "altitude";
        overrided[3] = "coordx2";
        overrided[4] = "coordy2";
        System.arraycopy(toIgnore, 0, overrided, 5, toIgnore.length);
        return overrided;
    }

    @Override
    protected FloreStatement initStatement() throws ReflectiveOperationException {
        FloreStatement data = super.initStatement();
        // instanceof also rejects null, so with nothing selected the row keeps what the parent
        // set. The physionomy is stored as the constant's value text, the same form itemsChanged
        // looks up with getByValue.
        if (uiPhysio.getValue() instanceof PhysionomyFlore) {
            data.setPhysionomy(uiPhysio.getValue().getValue());
        }
        // Header texts are copied as they are, without parsing or validation.
        data.setAltitude(uiAlt.getText());
        data.setCoordx2(uiX2.getText());
        data.setCoordy2(uiY2.getText());
        return data;
    }

    /**
     * Fire when plant physionomy changes, to update pre-filled statements if any.
     *
     * @param obs property change listener.
     * @param oldPhysio previous value.
     * @param newPhysio new value.
     */
    private void physionomyChanged(ObservableValue<? extends PhysionomyFlore> obs,
            PhysionomyFlore oldPhysio, PhysionomyFlore newPhysio) {

        // Rows get the value text, or null, which clears the physionomy when the selection is
        // cleared.
        final String newCode = newPhysio == null ? null : newPhysio.getValue();
        // Before the table or its items exist there are no rows to update.
        if (uiStatementTable == null || uiStatementTable.getItems() == null) {
            return;
        }
        for (int i = 0; i < uiStatementTable.getItems().size(); i++) {
            uiStatementTable.getItems().get(i).physionomyProperty().set(newCode);
        }
    }

    @Override
    protected void itemsChanged(ObservableValue<? extends List> obs, List<FloreStatement> oldItems, List<FloreStatement> newItems) {
        super.itemsChanged(obs, oldItems, newItems);

        // The header mirrors only the first statement. Setting the combo fires physionomyChanged
        // when the value differs, which writes that physionomy into every row currently in the
        // table. A value with no matching constant gives null and so clears it on those rows.
        if (newItems != null && !newItems.isEmpty()) {
            uiPhysio.setValue(RhomeoCore.<PhysionomyFlore>getByValue(PhysionomyFlore.class, newItems.get(0).getPhysionomy())
                    .orElse(null));

            FloreStatement first = newItems.get(0);
            uiAlt.setText(first.getAltitude());
            uiX2.setText(first.getCoordx2());
            uiY2.setText(first.getCoordy2());
        } else {
            // With no statements, the header is emptied.
            uiPhysio.setValue(null);
            uiAlt.setText(null);
            uiX2.setText(null);
            uiY2.setText(null);
        }

    }

    /**
     * On focus gain the current text is saved in oldAlt. On focus loss, and only if the text is no
     * longer equivalent to it, every row gets the new altitude. Typing without leaving the field
     * changes no row.
     */
    protected void altitudeFocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String altitude = uiAlt.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldAlt = altitude;
        } else if (Boolean.FALSE.equals(newValue)) {
            if (!Rhomeo.equivalent(oldAlt, altitude)) {
                for (final FloreStatement st: uiStatementTable.getItems()) {
                    st.setAltitude(altitude);
                }
            }
        }
    }

    /**
     * Same focus gain and loss scheme as the altitude field, using oldX2 for the second X
     * coordinate.
     */
    protected void coordx2FocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String coordx2 = uiX2.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldX2 = coordx2;
        } else if (Boolean.FALSE.equals(newValue)) {
            if (!Rhomeo.equivalent(oldX2, coordx2)) {
                for (final FloreStatement st: uiStatementTable.getItems()) {
                    st.setCoordx2(coordx2);
                }
            }
        }
    }

    /**
     * Same scheme again, using oldY2 for the second Y coordinate.
     */
    protected void coordy2FocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String coordy2 = uiY2.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldY2 = coordy2;
        } else if (Boolean.FALSE.equals(newValue)) {
            if (!Rhomeo.equivalent(oldY2, coordy2)) {
                for (final FloreStatement st: uiStatementTable.getItems()) {
                    st.setCoordy2(coordy2);
                }
            }
        }
    }

    /**
     * createEditor asks the session for a new prototype-scoped instance on each call, so every
     * caller gets its own editor and its own listeners. getDataType declares FloreStatement as the
     * type served.
     */
    @Component
    public static class Spi implements StatementEditorSpi<FloreStatement> {
        @Autowired Session session;

        @Override
        public StatementEditor<FloreStatement> createEditor() {
            return session.createPrototype(FXFloreEditor.class);
        }

        @Override
        public Class<FloreStatement> getDataType() {
            return FloreStatement.class;
        }
    }
}
