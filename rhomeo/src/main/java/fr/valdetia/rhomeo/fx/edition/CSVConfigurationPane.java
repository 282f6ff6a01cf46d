/*
 * Shows a JavaFX form for choosing how CSV files are read: a charset and a one-character column
 * separator, either typed or forced to Tab. As a Spring preference editor, the injected instance
 * loads the stored charset and separator from CSVPreferences in its @PostConstruct init, and save
 * writes them back. As a standalone dialog, showConfigurationForm builds the pane directly, seeds
 * UTF-8 and ';', and wires the Apply and Cancel buttons through initButtons. It then blocks until
 * the window closes and returns the CSVMappingBuilder that Apply created, if any.
 */
package fr.valdetia.rhomeo.fx.edition;

import com.sun.javafx.PlatformUtil;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.preferences.PreferenceGroup;
import fr.valdetia.rhomeo.api.ui.PreferencePane;
import fr.valdetia.rhomeo.core.CSVMappingBuilder;
import fr.valdetia.rhomeo.preferences.csv.CSVKey;
import fr.valdetia.rhomeo.preferences.csv.CSVPreferences;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.logging.Level;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own pane, which matters because a JavaFX node can
 * sit in only one scene graph.
 */
@Scope("prototype")
@Component
public class CSVConfigurationPane extends VBox implements PreferencePane<CSVKey> {

    /**
     * Built once with the platform line separator so the label shows three lines explaining
     * optional double-quote escaping.
     */
    private static final String INFO_TEXT = new StringBuilder(
            "L'échappement des chaînes de caractère est optionnel. Le caractère d'échappement est \" et doit entourer la chaine complète.")
                    .append(System.lineSeparator())
                    .append("Pour utiliser le caractère \" dans les messages échappés, il doit être doublé.")
                    .append(System.lineSeparator()).append("Ex : \"Ceci est un texte \"\"échappé\"\".\"").toString();

    @FXML // fx:id="uiEncoding"
    private ComboBox<Charset> uiEncoding;

    @FXML // fx:id="uiText"
    private TextField uiText;

    @FXML // fx:id="uiTab"
    private CheckBox uiTab;

    @FXML // fx:id="uiInfo"
    private Label uiInfo;

    @FXML // fx:id="uiCancel"
    private Button uiCancel;

    @FXML // fx:id="uiApply"
    private Button uiApply;

    @Autowired
    private CSVPreferences prefs;

    /**
     * Stays null until Apply runs with valid input; showConfigurationForm turns null into an empty
     * Optional.
     */
    private CSVMappingBuilder builder;

    private CSVConfigurationPane() {
        Rhomeo.loadFXML(this);

        Charset defaultCharset;
        if (PlatformUtil.isWindows()) {
            try {
                defaultCharset = Charset.forName("windows-1252");
            } catch (Exception e) {
                Rhomeo.LOGGER.log(Level.FINE, "No charset found for windows-1252.", e);
                defaultCharset = StandardCharsets.ISO_8859_1;
            }
        } else {
            defaultCharset = StandardCharsets.UTF_8;
        }
        // Offers every charset the JVM reports, sorted by Charset's natural ordering, with the
        // platform default preselected.
        Rhomeo.initComboBox(uiEncoding, FXCollections.observableArrayList(Charset.availableCharsets().values()).sorted(),
                defaultCharset);
        uiEncoding.setConverter(new CharsetStringConverter());

        // Ticking Tab greys out the text field, and createBuilder and save then ignore its
        // content.
        uiText.disableProperty().bind(uiTab.selectedProperty());
        uiText.textProperty()
                .addListener((ObservableValue<? extends String> obs, String oldValue, String newValue) -> textChanged(obs, oldValue, newValue));

        uiInfo.setGraphic(new ImageView(Rhomeo.ICON_INFO_BLUE));
        uiInfo.setText(INFO_TEXT);
    }

    @PostConstruct
    private void init() {
        // Runs only after Spring injection, so prefs is set here.
        this.init(prefs.getPreference(CSVPreferences.CHARSET_KEY), prefs.getPreference(CSVPreferences.SEPARATOR_KEY));
    }

    /**
     * separator must not be null, since equals is called on it. A null charset keeps the platform
     * default chosen in the constructor, while an unknown name makes Charset.forName throw.
     */
    private void init(String charset, String separator) {
        if (separator.equals("\t")) {
            uiTab.setSelected(true);
        } else {
            uiText.setText(separator);
        }

        if (charset != null) {
            uiEncoding.setValue(Charset.forName(charset));
        }
    }

    /**
     * Initializes {@link #uiCancel} and {@link #uiApply} used in the contextual dialog form.
     */
    private void initButtons() {
        uiApply.setVisible(true);
        uiCancel.setVisible(true);

        uiApply.setOnAction((ActionEvent event) -> createBuilder(event));
        // Apply is enabled only when the field holds exactly one character and an encoding is
        // chosen. Ticking Tab does not relax the length check.
        uiApply.disableProperty().bind(Bindings.createBooleanBinding(() -> uiText.getCharacters().length() != 1 || uiEncoding.getValue() == null,
                uiText.textProperty(), uiEncoding.valueProperty()));
        uiCancel.setCancelButton(true);
    }

    /**
     * Keeps only the last typed character, the separator being a single character.
     */
    private void textChanged(ObservableValue<? extends String> obs, String oldValue, String newValue) {
        // Example: the field holds ";" and the user types "," giving ";,", which is replaced by
        // ",". The nested setText fires this listener again with length 1, so the recursion stops
        // there. Pasting "abc" leaves "c".
        if (newValue != null && newValue.length() > 1) {
            uiText.setText(newValue.substring(newValue.length() - 1));
        }
    }

    private void createBuilder(ActionEvent e) {
        // Same conditions as the Apply binding, so an invalid state leaves builder null and the
        // dialog yields an empty Optional.
        if (uiEncoding.getValue() == null || (!uiTab.isSelected() && (uiText.getText() == null || uiText.getText().isEmpty()))) {
            return;
        }

        final char separator = uiTab.isSelected() ? '\t' : uiText.getText().charAt(uiText.getText().length() - 1);
        builder = new CSVMappingBuilder().withSeparator(separator).withEncoding(uiEncoding.getValue());
    }

    /**
     * Shows a contextual dialog in which the user can select CSV settings.
     * 
     * @return an {@link Optional} which is empty if the dialog was canceled, or which contains the user choice.
     */
    public static Optional<CSVMappingBuilder> showConfigurationForm() {
        return showConfigurationForm(null);
    }

    /**
     * Shows a contextual dialog in which the user can select CSV settings.
     * 
     * @param owner Custom parent window for the contextual dialog.
     * @return an {@link Optional} which is empty if the dialog was canceled, or which contains the user choice.
     */
    public static Optional<CSVMappingBuilder> showConfigurationForm(Window owner) {
        // Created with new rather than through Spring, so prefs is not injected and the
        // preference-based init never runs. Only the dialog path applies to this instance.
        CSVConfigurationPane content = new CSVConfigurationPane();
        content.init(StandardCharsets.UTF_8.name(), String.valueOf(';'));
        content.initButtons();

        Stage stage = new Stage(StageStyle.UTILITY);
        EventHandler<ActionEvent> btnListener = (ActionEvent evt) -> {
            stage.close();
        };
        content.uiApply.addEventHandler(ActionEvent.ACTION, btnListener);
        content.uiCancel.addEventHandler(ActionEvent.ACTION, btnListener);

        // With an owner only that window is blocked; without one the whole application is blocked.
        if (owner != null) {
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(owner);
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }

        stage.setScene(new Scene(content));
        stage.setTitle("Paramètres de lecture");
        // Blocks until either button or the window's close control closes the stage. Cancel and
        // close never set builder.
        stage.showAndWait();
        return Optional.ofNullable(content.builder);
    }

    @Override
    public void save() {
        // An empty field keeps the previously stored separator, unless Tab is ticked.
        if (uiTab.isSelected() || (uiText.getText() != null && !uiText.getText().isEmpty())) {
            // Tab wins over the text. Otherwise the last character is stored, matching
            // createBuilder.
            final char separator = uiTab.isSelected() ? '\t' : uiText.getText().charAt(uiText.getText().length() - 1);
            prefs.setPreference(CSVPreferences.SEPARATOR_KEY, String.valueOf(separator));
        }

        if (uiEncoding.getValue() != null) {
            // Stores the canonical name, which init later resolves with Charset.forName.
            prefs.setPreference(CSVPreferences.CHARSET_KEY, uiEncoding.getValue().name());
        }
    }

    @Override
    public PreferenceGroup<CSVKey> getPreferenceGroup() {
        return prefs;
    }

    @Override
    public Node getEditor() {
        return this;
    }

    private static class CharsetStringConverter extends StringConverter<Charset> {

        @Override
        public String toString(Charset object) {
            if (object == null) {
                return null;
            }
            // The combo box shows each charset's display name.
            return object.displayName();
        }

        @Override
        public Charset fromString(String string) {
            // Blank or whitespace-only input maps to no selection. Any other text goes to
            // Charset.forName after trimming, which throws for unknown names.
            if (string == null || (string = string.trim()).isEmpty()) {
                return null;
            }
            return Charset.forName(string);
        }
    }
}
