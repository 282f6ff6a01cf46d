/*
 * Form for a site's Inspire metadata: a title, a summary, start and end dates, and an SINP flag.
 * Values are kept through InspireCommun, keyed by a resource constant plus the site name.
 * setSiteName must be called before save or restorePrefFromSite, because both use that name as the
 * key. save writes the dates as dd/MM/yyyy text and the flag as "Oui" or "Non".
 * restorePrefFromSite parses them back with the same pattern.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.preferences.net.InspireCommun;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Panneau de saisie des données Inspire pour les sites.
 */
@Component("fr.valdetia.rhomeo.fx.FXInspireSiteMeta")
@Scope("prototype")
public class FXInspireSiteMeta extends BorderPane implements InternationalResource {
    
    @Autowired
    private InspireCommun prefs;

    @Autowired
    private Session session;

    @FXML
    private TextField uiIntitule;

    @FXML
    private TextField uiResume;

    @FXML
    private DatePicker uiDateDebut;

    
    @FXML
    private DatePicker uiDateFin;

    @FXML
    private CheckBox uiSINPCheckBox;
    
    /**
     * Null until setSiteName is called; every read and write uses it as part of the preference
     * key.
     */
    private String SiteName;
    
    public FXInspireSiteMeta() {
        
        Rhomeo.loadFXML(this, FXInspireSiteMeta.class);

    }
    
    public void setSiteName(String NewSiteName) {
        SiteName=NewSiteName;
    }
    
    public void save() {

        // Only null text is skipped, so an empty field still overwrites the stored value with an
        // empty string.
        if(uiIntitule.getText()!=null) {
            prefs.setSitePreference(InspireCommun.SITE_INTITULE_RESOURCE,SiteName, uiIntitule.getText());
        }
        if(uiResume.getText()!=null) {
            prefs.setSitePreference(InspireCommun.SITE_RESUME_RESOURCE,SiteName, uiResume.getText());
        }
        if(uiDateDebut.getValue()!=null) {
            // Dates are stored as text with two-digit day and month, so day 5 becomes "05".
            prefs.setSitePreference(InspireCommun.SITE_DATE_DEBUT_RESOURCE,SiteName, uiDateDebut.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        if(uiDateFin.getValue()!=null) {
            prefs.setSitePreference(InspireCommun.SITE_DATE_FIN_RESOURCE,SiteName, uiDateFin.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        String remontee_sinp;
        if(uiSINPCheckBox.isSelected()) {
            remontee_sinp="Oui"; 
        } else {
            remontee_sinp="Non";
        }
        // Written on every save, unlike the other fields: an unchecked box stores "Non".
        prefs.setSitePreference(InspireCommun.SITE_REMONTEE_SINP,SiteName, remontee_sinp);
    }
    
    public void restorePrefFromSite () {
        
        String intitule_site = prefs.getSitePreferences(InspireCommun.SITE_INTITULE_RESOURCE,SiteName);
        // A missing preference is passed straight to setText.
        uiIntitule.setText(intitule_site);
        String resume_site = prefs.getSitePreferences(InspireCommun.SITE_RESUME_RESOURCE,SiteName);
        uiResume.setText(resume_site);
        // A missing or empty date leaves the picker unchanged, so a value shown for an earlier
        // site stays displayed.
        if ((prefs.getSitePreferences(InspireCommun.SITE_DATE_DEBUT_RESOURCE,SiteName)!=null)&&(!prefs.getSitePreferences(InspireCommun.SITE_DATE_DEBUT_RESOURCE,SiteName).isEmpty())) {
            // Must match the dd/MM/yyyy save pattern; other text makes LocalDate.parse throw
            // DateTimeParseException.
            uiDateDebut.setValue(LocalDate.parse(prefs.getSitePreferences(InspireCommun.SITE_DATE_DEBUT_RESOURCE,SiteName), DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        if ((prefs.getSitePreferences(InspireCommun.SITE_DATE_FIN_RESOURCE,SiteName)!=null)&&(!prefs.getSitePreferences(InspireCommun.SITE_DATE_FIN_RESOURCE,SiteName).isEmpty())) {
            uiDateFin.setValue(LocalDate.parse(prefs.getSitePreferences(InspireCommun.SITE_DATE_FIN_RESOURCE,SiteName), DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        // Only an exact "Oui" selects the box. Anything else, including a missing value, clears
        // it, so unlike the dates the flag is always reset.
        if ((prefs.getSitePreferences(InspireCommun.SITE_REMONTEE_SINP,SiteName)!=null)&&(prefs.getSitePreferences(InspireCommun.SITE_REMONTEE_SINP,SiteName).equals("Oui"))) {
            uiSINPCheckBox.setSelected(true);
        } else {
            uiSINPCheckBox.setSelected(false);
        }
    }
    
    @PostConstruct
    private void postConstruct() {
        
    }
}
