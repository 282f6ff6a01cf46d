/*
 * Edits P07 statements, with a header above the statement table that holds an AMP habitat combo
 * and second X/Y coordinate fields. When the table's items change, the header is filled from the
 * first statement. Changing the combo, or leaving a coordinate field after editing it, writes the
 * value into every row. initStatement starts new rows with the header values, and those three
 * properties are hidden from the table columns. The habitat is both stored and looked up by its
 * code.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.api.ui.StatementEditorSpi;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p07.HabitatAmp;
import fr.valdetia.rhomeo.protocol.p07.P07Statement;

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
 * UI to pre-fill the pre-filltable {@link P07Statement} object.
 *
 */
@Component
@Scope("prototype")
public class FXP07Editor extends AbstractCustomStatementEditor<P07Statement> {

    /**
     * Header control for the habitat shared by all rows; a change of its value runs
     * habitatAmpChanged.
     */
    @FXML private ComboBox<HabitatAmp> uiHabitatAmp;

    public FXP07Editor() {
        super(P07Statement.class);
        // uiHabitatAmp is only declared with @FXML, so this load must fill it before the combo
        // setup below uses it.
        Rhomeo.loadFXML(this, FXP07Editor.class);
        // Header values are pushed to the rows when their field loses the focus.
        uiX2.focusedProperty().addListener(this::x2FocusChanged);
        uiY2.focusedProperty().addListener(this::y2FocusChanged);

        Rhomeo.initComboBox(uiHabitatAmp, FXCollections.observableList(Arrays.asList(HabitatAmp.values())));
        uiHabitatAmp.valueProperty().addListener((ChangeListener<HabitatAmp>) (obs, old, newValue) -> habitatAmpChanged(obs, old, newValue));
        // Displays "code - value" and parses back the first whitespace-separated token as a code.
        // Blank text or an unknown code gives null.
        uiHabitatAmp.setConverter(new StringConverter<HabitatAmp>() {
            @Override
            public String toString(HabitatAmp object) {
                if (object == null) {
                    return null;
                }
                return new StringBuilder(object.getCode())
                        .append(" - ").append(object.getValue()).toString();
            }

            @Override
            public HabitatAmp fromString(String string) {
                if (string == null || (string = string.trim()).isEmpty()) {
                    return null;
                } else {
                    final String phyCode = string.split("\\s")[0];
                    return RhomeoCore.<HabitatAmp>getByCode(HabitatAmp.class, phyCode)
                            .orElse(null);
                }
            };
        });
    }

    @Override
    protected void init() {
        super.init();
        // When the table exists, the cd_nom and number columns are moved to the front in that
        // order.
        if (uiStatementTable != null) {
            uiStatementTable.sortColumns(Arrays.asList("cd_nom", "number"));
        }
    }

    /**
     * @return a list of property to ignore in final table.
     * Some of them are treated with an alternative combo box UI.
     */
    @Override
    protected String[] getFieldsToIgnore() {
        // The three header-edited names take slots 0 to 2 and the inherited names follow from
        // index 3. An empty inherited array gives exactly these three.
        String[] toIgnore = super.getFieldsToIgnore();
        String[] overrided = new String[toIgnore.length +3];
        overrided[0] = "habitatAmp";
        overrided[1] = "coordx2";
        overrided[2] = "coordy2";
        System.arraycopy(toIgnore, 0, overrided, 3, toIgnore.length);
        return overrided;
    }

    @Override
    protected P07Statement initStatement() throws ReflectiveOperationException {
        P07Statement data = super.initStatement();
        // instanceof skips a null selection. The code is stored, which matches the getByCode
        // lookup in itemsChanged.
        if (uiHabitatAmp.getValue() instanceof HabitatAmp) {
            data.setHabitatAmp(uiHabitatAmp.getValue().getCode());
        }
        data.setCoordx2(uiX2.getText());
        data.setCoordy2(uiY2.getText());
        return data;
    }

    private void habitatAmpChanged(ObservableValue<? extends HabitatAmp> obs,
            HabitatAmp oldPhysio, HabitatAmp newPhysio) {

        // A null selection sets habitatAmp to null on every row.
        final String newCode = newPhysio == null ? null : newPhysio.getCode();
        // Before the table or its items exist there are no rows to update.
        if (uiStatementTable == null || uiStatementTable.getItems() == null) {
            return;
        }
        for (int i = 0; i < uiStatementTable.getItems().size(); i++) {
            uiStatementTable.getItems().get(i).habitatAmpProperty().set(newCode);
        }
    }

    @Override
    protected void itemsChanged(ObservableValue<? extends List> obs, List<P07Statement> oldItems, List<P07Statement> newItems) {
        super.itemsChanged(obs, oldItems, newItems);

        if (newItems != null && !newItems.isEmpty()) {
            P07Statement first = newItems.get(0);
            // The first statement's code selects the combo. The resulting change event copies that
            // code into every row in the table, and an unknown code selects nothing and so clears
            // habitatAmp on those rows.
            uiHabitatAmp.setValue(RhomeoCore.<HabitatAmp>getByCode(HabitatAmp.class, newItems.get(0).getHabitatAmp())
                    .orElse(null));
            uiX2.setText(first.getCoordx2());
            uiY2.setText(first.getCoordy2());
        } else {
            // With no statements, the header is emptied.
            uiHabitatAmp.setValue(null);
            uiX2.setText(null);
            uiY2.setText(null);
        }

    }

    /**
     * On focus gain the text is saved in oldX2. On focus loss it is written into every row, but
     * only if it is no longer equivalent to the saved text.
     */
    protected void x2FocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String coordx2 = uiX2.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldX2 = coordx2;
        } else if (Boolean.FALSE.equals(newValue)) {
            if (!Rhomeo.equivalent(oldX2, coordx2)) {
                for (final P07Statement st: uiStatementTable.getItems()) {
                    st.setCoordx2(coordx2);
                }
            }
        }
    }

    /**
     * Same scheme for the second Y coordinate, using oldY2.
     */
    protected void y2FocusChanged(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {
        final String coordy2 = uiY2.getText();
        if (Boolean.TRUE.equals(newValue)) {
            oldY2 = coordy2;
        } else if (Boolean.FALSE.equals(newValue)) {
            if (!Rhomeo.equivalent(oldY2, coordy2)) {
                for (final P07Statement st: uiStatementTable.getItems()) {
                    st.setCoordy2(coordy2);
                }
            }
        }
    }

    /**
     * Each createEditor call yields a separate prototype-scoped editor from the session;
     * getDataType declares P07Statement.
     */
    @Component
    public static class Spi implements StatementEditorSpi<P07Statement> {
        @Autowired Session session;

        @Override
        public StatementEditor<P07Statement> createEditor() {
            return session.createPrototype(FXP07Editor.class);
        }

        @Override
        public Class<P07Statement> getDataType() {
            return P07Statement.class;
        }
    }
}
