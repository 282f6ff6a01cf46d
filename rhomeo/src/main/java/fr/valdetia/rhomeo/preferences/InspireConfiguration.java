/*
 * Preference pane for the contacts written into INSPIRE metadata. There is one contact for the
 * metadata record and one for the resource, each with organisation, address, postal code, town and
 * email, plus the resource contact's role. init copies the stored values from the injected
 * InspireCommun into the fields, and save writes them back one key at a time. getPreferenceGroup
 * exposes that same preferences object.
 */
package fr.valdetia.rhomeo.preferences;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;
import fr.valdetia.rhomeo.api.ui.PreferencePane;
import fr.valdetia.rhomeo.core.preferences.net.InspireCommun;
import fr.valdetia.rhomeo.core.preferences.net.InspireKey;

import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Configuration des préférences pour les metadonnées INSPIRE
 */


@Component
@Scope("prototype")
public class InspireConfiguration extends BorderPane implements PreferencePane<InspireKey> {

    @FXML
    private TextField uiMetaOrganisme;
    @FXML
    private TextField uiMetaAdresse;
    @FXML
    private TextField uiMetaCodePostal;
    @FXML
    private TextField uiMetaVille;
    @FXML
    private TextField uiMetaEmail;
    @FXML
    private TextField uiRessourcesOrganisme;
    @FXML
    private TextField uiRessourcesAdresse;
    @FXML
    private TextField uiRessourcesCodePostal;
    @FXML
    private TextField uiRessourcesVille;
    @FXML
    private TextField uiRessourcesEmail;
    @FXML
    private ComboBox<String> uiChoixRole;
    @FXML
    private Button uiCancel;
    @FXML
    private Button uiApply;
    
    @Autowired
    private InspireCommun prefs;

    private InspireConfiguration() {
        Rhomeo.loadFXML(this);
    }

    @PostConstruct
    private void init() {
        // Fixed list of eleven role labels. The stored role is selected by its text, so it is
        // matched against these strings exactly.
        String[] listeRole = {"A l'origine de", "Auteur", "Distributeur", "Editeur", "Exécutant", "Fournisseur", "Gestionnaire", "Point de contact", "Point de recherche", "Propriétaire", "Utilisateur"};
        uiMetaOrganisme.setText(prefs.getPreference(InspireCommun.CONTACT_META_ORGANISME));
        uiMetaAdresse.setText(prefs.getPreference(InspireCommun.CONTACT_META_ADRESSE));
        uiMetaCodePostal.setText(prefs.getPreference(InspireCommun.CONTACT_META_CODE_POSTAL));
        uiMetaVille.setText(prefs.getPreference(InspireCommun.CONTACT_META_VILLE));
        uiMetaEmail.setText(prefs.getPreference(InspireCommun.CONTACT_META_EMAIL));
        uiRessourcesOrganisme.setText(prefs.getPreference(InspireCommun.CONTACT_RESOURCES_ORGANISME));
        uiRessourcesAdresse.setText(prefs.getPreference(InspireCommun.CONTACT_RESOURCES_ADRESSE));
        uiRessourcesCodePostal.setText(prefs.getPreference(InspireCommun.CONTACT_RESOURCES_CODE_POSTAL));
        uiRessourcesVille.setText(prefs.getPreference(InspireCommun.CONTACT_RESOURCES_VILLE));
        uiRessourcesEmail.setText(prefs.getPreference(InspireCommun.CONTACT_RESOURCES_EMAIL));
        uiChoixRole.setItems(FXCollections.observableList(Arrays.asList(listeRole)));
        uiChoixRole.getSelectionModel().select(prefs.getPreference(InspireCommun.CONTACT_RESOURCES_ROLE));
    }

    @Override
    public void save() {
        
        // Each key is written only when its field holds text. A null or empty field leaves the
        // stored value unchanged, so a value can be changed here but not removed.
        if (uiMetaOrganisme.getText()!=null && !uiMetaOrganisme.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_META_ORGANISME, uiMetaOrganisme.getText());
        }
        if (uiMetaAdresse.getText() !=null && !uiMetaAdresse.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_META_ADRESSE, uiMetaAdresse.getText());
        }
        if (uiMetaCodePostal.getText() !=null && !uiMetaCodePostal.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_META_CODE_POSTAL, uiMetaCodePostal.getText());
        }
        if (uiMetaVille.getText() !=null && !uiMetaVille.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_META_VILLE, uiMetaVille.getText());
        }
        if (uiMetaEmail.getText() !=null && !uiMetaEmail.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_META_EMAIL, uiMetaEmail.getText());
        }
        if (uiRessourcesOrganisme.getText() !=null && !uiRessourcesOrganisme.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_RESOURCES_ORGANISME, uiRessourcesOrganisme.getText());
        }
        if (uiRessourcesAdresse.getText() !=null && !uiRessourcesAdresse.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_RESOURCES_ADRESSE, uiRessourcesAdresse.getText());
        }
        if (uiRessourcesCodePostal.getText() !=null && !uiRessourcesCodePostal.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_RESOURCES_CODE_POSTAL, uiRessourcesCodePostal.getText());
        }
        if (uiRessourcesVille.getText() !=null && !uiRessourcesVille.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_RESOURCES_VILLE, uiRessourcesVille.getText());
        }
        if (uiRessourcesEmail.getText() !=null && !uiRessourcesEmail.getText().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_RESOURCES_EMAIL, uiRessourcesEmail.getText());
        }
        // The role follows the same rule: with no selection, the stored role stays as it was.
        if (uiChoixRole.getValue() !=null && !uiChoixRole.getValue().isEmpty()) {
            prefs.setPreference(InspireCommun.CONTACT_RESOURCES_ROLE, uiChoixRole.getValue());
        }
    }

    @Override
    public PreferenceGroup<InspireKey> getPreferenceGroup() {
        // This raw cast throws ClassCastException if InspireCommun is not a PreferenceGroup.
        return (PreferenceGroup) prefs;
    }

    @Override
    public Node getEditor() {
       // The pane serves as its own editor node.
       return this;
    }
}
