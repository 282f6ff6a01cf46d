package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.api.ui.StatementEditorSpi;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p06.Habitat;
import fr.valdetia.rhomeo.protocol.p06.OdonataStatement;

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
 * Prototype scope: a new instance per request, obtained only through Spi.
 */
@Component
@Scope("prototype")
public class P06Editor extends AbstractCustomStatementEditor<OdonataStatement> {

    @FXML
    private ComboBox<Habitat> uiHabitat;

    public P06Editor() {
        /*
         * On ne doit jamais instancier directement cette classe, mais passer
         * par un StatementEditorSpi qui nous renvoie le nouveau composant.
         */

        super(OdonataStatement.class);
        Rhomeo.loadFXML(this, P06Editor.class);
        // Header values are pushed to the rows when their field loses the focus.
        uiX2.focusedProperty().addListener(this::x2FocusChanged);
        uiY2.focusedProperty().addListener(this::y2FocusChanged);

        Rhomeo.initComboBox(uiHabitat, FXCollections.observableList(Arrays.asList(Habitat.values())));
        // Every habitat change is pushed to all rows of the table.
        uiHabitat.valueProperty().addListener((ChangeListener<Habitat>)(obs, oldValue, newValue) -> {
            habitatChanged(obs, oldValue, newValue);
        });

        // Shown as "code - value". fromString keeps the text before the first whitespace as the
        // code, so "CODE - label" gives "CODE". An unknown code gives null.
        uiHabitat.setConverter(new StringConverter<Habitat>() {
            @Override
            public String toString(final Habitat object) {
                if (object == null) return null;
                return new StringBuilder(object.getCode()).append(" - ").append(object.getValue()).toString();
            }

            @Override
            public Habitat fromString(String string) {

                // Null or blank text means no habitat.
                if (string == null || (string = string.trim()).isEmpty()) return null;
                return RhomeoCore.getByCode(Habitat.class, string.split("\\s")[0]).orElse(null);
            }
        });
    }

    @Override
    protected void init() {
        super.init();
        if (uiStatementTable != null) {
            uiStatementTable.sortColumns(Arrays.asList("cd_nom", "behavior")); //sort default
        }
    }

    @Override
    protected String[] getFieldsToIgnore() {

        // Adds three entries to the parent's list. Habitat and the second coordinates are edited
        // once in the form for all rows.
        String[] fieldsToIgnore = super.getFieldsToIgnore();
        fieldsToIgnore = Arrays.copyOf(fieldsToIgnore, fieldsToIgnore.length + 3);
        fieldsToIgnore[fieldsToIgnore.length - 1] = "habitat";
        fieldsToIgnore[fieldsToIgnore.length - 2] = "coordx2";
        fieldsToIgnore[fieldsToIgnore.length - 3] = "coordy2";
        return fieldsToIgnore;
    }

    @Override
    protected OdonataStatement initStatement() throws ReflectiveOperationException {

        final OdonataStatement data = super.initStatement();

        // The instanceof test is also false for null. The second coordinates are copied with or
        // without a selected habitat.
        if (uiHabitat.getValue() instanceof Habitat) {
            data.setHabitat(uiHabitat.getValue().getCode());
        }
        data.setCoordx2(uiX2.getText());
        data.setCoordy2(uiY2.getText());

        return data;
    }

    /**
     * Appelé lorsque le sélecteur d'habitat change.
     *
     * @param obs observable
     * @param oldPhysio valeur précédente.
     * @param newPhysio nouvelle valeur.
     */
    private void habitatChanged(final ObservableValue<? extends Habitat> obs,
            Habitat oldPhysio, Habitat newPhysio) {

        // Clearing the selector sets a null habitat on every row.
        final String newCode = newPhysio == null ? null : newPhysio.getCode();

        if (uiStatementTable != null && uiStatementTable.getItems() != null) {

            for (int i = 0; i < uiStatementTable.getItems().size(); i++) {
                uiStatementTable.getItems().get(i).habitatProperty().set(newCode);
            }
        }
    }

    /**
     * On focus gain the current text is recorded. On focus loss, if the text changed, it is
     * written to every row.
     */
    protected void x2FocusChanged(final ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {

        final String coordx2 = uiX2.getText();
        if (Boolean.TRUE.equals(newValue)) {
            // Le champs vient d'être édité. On prend note de son contenu.
            oldX2 = coordx2;

        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldX2, coordx2)) {
            // Le champs vient d'être dé-focalizé, et il a été modifié,
            // on applique le changement à toutes les lignes.
            for (OdonataStatement st : uiStatementTable.getItems()) {
                st.setCoordx2(coordx2);
            }
        }
    }

    /**
     * Same rule as x2FocusChanged, for the second Y coordinate.
     */
    protected void y2FocusChanged(final ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {

        final String coordy2 = uiY2.getText();
        if (Boolean.TRUE.equals(newValue)) {
            // Le champs vient d'être édité. On prend note de son contenu.
            oldY2 = coordy2;

        } else if (Boolean.FALSE.equals(newValue) && !Rhomeo.equivalent(oldY2, coordy2)) {
            // Le champs vient d'être dé-focalizé, et il a été modifié,
            // on applique le changement à toutes les lignes.
            for (OdonataStatement st : uiStatementTable.getItems()) {
                st.setCoordy2(coordy2);
            }
        }
    }

    @Override
    protected void itemsChanged(final ObservableValue<? extends List> obs, final List<OdonataStatement> oldItems, final List<OdonataStatement> newItems) {

        super.itemsChanged(obs, oldItems, newItems);

        if (newItems != null && !newItems.isEmpty()) {

            final OdonataStatement first = newItems.get(0);
            // Setting the selector fires habitatChanged, which writes this code to every row of
            // the table. An unknown code becomes null on every row.
            uiHabitat.setValue(RhomeoCore.getByCode(Habitat.class, newItems.get(0).getHabitat()).orElse(null));
            uiX2.setText(first.getCoordx2());
            uiY2.setText(first.getCoordy2());

        } else {
            // A null or empty list clears the form. The null habitat is also pushed to any rows
            // still in the table.
            uiHabitat.setValue(null);
            uiX2.setText(null);
            uiY2.setText(null);
        }
    }

    /**
     * Singleton factory. createEditor returns a fresh prototype editor on each call.
     */
    @Component
    public static class Spi implements StatementEditorSpi<OdonataStatement> {

        @Autowired
        Session session;

        @Override
        public StatementEditor<OdonataStatement> createEditor() {

            /*
             * Demander une créature prototype au contexte Spring.
             *
             * Note : prototype n'est pas ici le prototype de création par
             * JavaFX. Il s'agit du scope de Spring signifiant que l'objet sera
             * créé à chaque demande.
             */
            return session.createPrototype(P06Editor.class);
        }

        @Override
        public Class<OdonataStatement> getDataType() {
            return OdonataStatement.class;
        }
    }
}
