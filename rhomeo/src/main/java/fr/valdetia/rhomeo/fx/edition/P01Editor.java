/*
 * Provides a Spring prototype-scoped editor for pedology statements, built on
 * AbstractCustomStatementEditor, with its layout loaded from FXML in the constructor. The nested
 * Spi asks the session for a new editor on each createEditor call. init tunes the statement table
 * once the parent has set it up. initStatement copies five header text fields into every new
 * statement, and those same five names appear in getFieldsToIgnore. Deletion asks for confirmation
 * before handing off to the parent.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.api.ui.StatementEditorSpi;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.p01.PedologyStatement;

import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every request its own instance, and so its own JavaFX nodes, which matters
 * because a node can have only one parent in a scene graph.
 */
@Component
@Scope("prototype")
public class P01Editor extends AbstractCustomStatementEditor<PedologyStatement> {

    public P01Editor() {
        /*
         * On ne doit jamais instancier directement cette classe, mais passer
         * par un StatementEditorSpi qui nous renvoie le nouveau composant.
         */

        super(PedologyStatement.class);
        // Java requires super(...) to run first, so the layout can only be loaded after the parent
        // is built with the statement type.
        Rhomeo.loadFXML(this, P01Editor.class);

    }

    @Override
    protected void init() {

        super.init();

        // The table may be missing from the layout, so every tweak below is skipped in that case.
        if (uiStatementTable != null) {

            uiStatementTable.setMinHeight(35.0);
            // The width may grow without limit; -1 is Region.USE_COMPUTED_SIZE, so the height
            // stays computed from content.
            uiStatementTable.setMaxSize(Double.MAX_VALUE, -1);
            // With 21 columns, the unconstrained policy lets the total width exceed the table and
            // show a horizontal scrollbar instead of squeezing every column.
            uiStatementTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
            uiStatementTable.sortColumns(
                    "numberH",
                    "depth",
                    "limits",
                    "color",
                    "value",
                    "chroma",
                    "texture",
                    "structure",
                    "rawElements",
                    "roots",
                    "stains",
                    "abundance",
                    "size",
                    "shape",
                    "humidity",
                    "compactness",
                    "plasticity",
                    "adhesiveness",
                    "friability",
                    "alterationMo",
                    "vonPost");
        }
    }

    @Override
    protected String[] getFieldsToIgnore() {

        // A new array is built on each call, so callers may modify it. The first five names are
        // the ones initStatement fills from the header fields.
        return new String[] {
            "temps",
            "ambiance",
            "nappe",
            "profnappe",
            "numreleve",
            "coordx",
            "coordy",
            "observation",
            "organisme",
            "trackingPoint",
            "date",
            "remarks"
        };
    }

    @Override
    protected PedologyStatement initStatement() throws ReflectiveOperationException {

        // The parent creates the instance, which is why this method may throw
        // ReflectiveOperationException. The header texts are then copied onto it, so each new row
        // shares the current header values.
        final PedologyStatement data = super.initStatement();

        data.setTemps(uiTps.getText());
        data.setAmbiance(uiAmb.getText());
        data.setNappe(uiNap.getText());
        data.setProfnappe(uiProfnap.getText());
        data.setNumreleve(uiNumrel.getText());

        return data;
    }

    @Override
    protected void deleteStatements(final ActionEvent evt) {

        // The bundle is looked up by this class's canonical name, and ResourceBundle.getBundle
        // throws MissingResourceException if it is absent. NO is listed first among the buttons.
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                ResourceBundle.getBundle(P01Editor.class.getCanonicalName()).getString("statement.delete.confirm"), ButtonType.NO, ButtonType.YES);

        alert.setResizable(true);
        // showAndWait blocks until the dialog closes. An empty result counts as NO, so closing the
        // window deletes nothing.
        if (ButtonType.YES.equals(alert.showAndWait().orElse(ButtonType.NO))) {
            super.deleteStatements(evt);
        }
    }

    /**
     * This is a default-scope, and therefore singleton, Spring bean that hands out a fresh
     * prototype editor each time it is asked.
     */
    @Component
    public static class Spi implements StatementEditorSpi<PedologyStatement> {

        @Autowired
        Session session;

        @Override
        public StatementEditor<PedologyStatement> createEditor() {

            /*
             * Demander une créature prototype au contexte Spring.
             *
             * Note : prototype n'est pas ici le prototype de création par
             * JavaFX. Il s'agit du scope de Spring signifiant que l'objet sera
             * créé à chaque demande.
             */
            return session.createPrototype(P01Editor.class);
        }

        @Override
        public Class<PedologyStatement> getDataType() {
            return PedologyStatement.class;
        }
    }
}
