/*
 * Validates the session dataset with a bean Validator on a background task and shows the outcome
 * as a state icon and label. Two links open windows listing the errors and the warnings.
 * Violations whose constraint payload holds Warning.class go to warnings and the rest go to
 * errors. The list views, the link visibility and the noError binding all derive from the two
 * observable lists, which validate and reset replace or empty.
 */
package fr.valdetia.rhomeo.fx.validation;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.core.Session;

import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.geotoolkit.gui.javafx.util.TaskManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Display dataset validity state according to JSR303 constraints.
 */
@Component
@Scope("prototype")
public class FXValidationPane extends StackPane {

    @Autowired
    private Session session;
    @Autowired
    private Validator validator;

    @FXML
    private Label uiStateIcon;
    @FXML
    private Label uiStateLabel;
    @FXML
    private Button uiValidate;
    @FXML
    private Hyperlink uiErrorContainer;
    @FXML
    private Hyperlink uiWarningContainer;
    @FXML
    private ProgressIndicator uiProgress;

    private final ListView<ConstraintViolation> uiErrorList;
    private final ListView<ConstraintViolation> uiWarningList;

    /**
     * Backing lists of the two list views; each validation replaces their whole content.
     */
    private final ObservableList errors;
    private final ObservableList warnings;

    /**
     * True while errors is empty; drives the error link's visibility and, through its listener,
     * the state icon and label.
     */
    private final BooleanBinding noError;

    /**
     * Each stage is built on first display and then reused, so its list view sits in one scene
     * only.
     */
    private Stage errorStage;
    private Stage warningStage;

    public FXValidationPane() {
        // Must come first, because the @FXML controls used below are only set once the FXML is
        // loaded.
        Rhomeo.loadFXML(this, FXValidationPane.class);

        errors = FXCollections.observableArrayList();
        warnings = FXCollections.observableArrayList();

        uiErrorList = new ListView<>(errors);
        uiErrorList.setMaxHeight(200);
        {
            final Insets insets = new Insets(4);
            uiErrorList.setPadding(insets);
        }

        uiWarningList = new ListView<>(warnings);
        {
            final Insets insets = new Insets(4);
            uiWarningList.setPadding(insets);
        }
        uiWarningList.setMaxHeight(200);

        {
            // One factory serves both lists; each call builds a new cell.
            final Callback factory = param -> new ConstraintViolationListCell();
            uiErrorList.setCellFactory(factory);
            uiWarningList.setCellFactory(factory);
        }

        noError = Bindings.isEmpty(errors);
        uiErrorContainer.visibleProperty().bind(noError.not());
        // Binding managed to visible makes a hidden link take no room in the layout.
        uiErrorContainer.managedProperty().bind(uiErrorContainer.visibleProperty());
        final BooleanBinding noWarning = Bindings.isEmpty(warnings);
        uiWarningContainer.visibleProperty().bind(noWarning.not());
        uiWarningContainer.managedProperty().bind(uiWarningContainer.visibleProperty());


        // Session is read only when this listener runs, not during construction, when it is not
        // yet injected. With an empty dataset the icon and label are cleared instead of reporting
        // a valid state.
        noError.addListener((Observable obs) -> {
            if (session.getDataset().getItems().isEmpty()) {
                uiStateIcon.setText(null);
                uiStateLabel.setText(null);
            } else {
                if (noError.get()) {
                    uiStateIcon.setText("\uf00c");
                    uiStateIcon.setStyle("-fx-font-family: FontAwesome; -fx-font-size: 24; -fx-text-fill:#9CB35B");
                    // Text comes from a bundle named after this class's canonical name, under the
                    // key dataset.valid or dataset.invalid.
                    uiStateLabel.setText(ResourceBundle.getBundle(FXValidationPane.class.getCanonicalName()).getString("dataset.valid"));
                }else{
                    uiStateIcon.setText("\uf00d");
                    uiStateIcon.setStyle("-fx-font-family: FontAwesome; -fx-font-size: 24; -fx-text-fill:#D85F70");
                    uiStateLabel.setText(ResourceBundle.getBundle(FXValidationPane.class.getCanonicalName()).getString("dataset.invalid"));
                }
            }
        });
    }

    @PostConstruct
    private void init() {
        // Placed here because session is injected after construction; the validate button stays
        // disabled while the dataset has no items.
        uiValidate.disableProperty().bind(Bindings.isEmpty(session.getDataset().getItems()));
    }

    @FXML
    void validate(ActionEvent event) {
        TaskManager.INSTANCE.submit("Validation du lot de données", () -> {

            Rhomeo.fxRun(false, () -> {
                    setDisable(true);
                    uiProgress.setVisible(true);
            });

            try {
                final Set<ConstraintViolation<Dataset>> violations = validator.validate(session.getDataset());
                // Results are gathered in local sets and published together, so the shown lists
                // never hold a partial result; the sets also drop duplicate violations.
                final HashSet<ConstraintViolation> tmpErrors = new HashSet<>();
                final HashSet<ConstraintViolation> tmpWarnings = new HashSet<>();

                for (ConstraintViolation violation : violations) {
                    if (findWarning(violation)) {
                        tmpWarnings.add(violation);
                    } else {
                        tmpErrors.add(violation);
                    }
                }

                Rhomeo.fxRun(false,()->{
                        errors.setAll(tmpErrors);
                        warnings.setAll(tmpWarnings);
                        uiStateLabel.setVisible(true);
                        // Makes noError notify its listener again, so the icon and label are
                        // recomputed from the new lists.
                        noError.invalidate();
                });
            } finally {
                // Sits in finally so the pane is re-enabled and the progress indicator hidden even
                // when validation throws.
                Rhomeo.fxRun(false,()->{
                    setDisable(false);
                    uiProgress.setVisible(false);
                });
            }

        });
    }

    /**
     * Compares by identity with Warning.class, so a payload type derived from Warning counts as an
     * error. For example, a payload of {Warning.class} gives true and an empty payload gives
     * false.
     */
    private static boolean findWarning(final ConstraintViolation violation) {

        for (Object p : violation.getConstraintDescriptor().getPayload()) {
            if (p == Warning.class) {
                return true;
            }
        }
        return false;
    }

    public ListView<ConstraintViolation> getErrorList() {
        return uiErrorList;
    }

    public ListView<ConstraintViolation> getWarningList() {
        return uiWarningList;
    }

    /**
     * Emptying both lists hides both links; the invalidation then refreshes the icon and label.
     */
    public void reset(){
        warnings.clear();
        errors.clear();
        noError.invalidate();
    }

    @FXML
    private void showWarnings(ActionEvent e) {
        if (warningStage == null) {
            warningStage = createErrorStage("Erreurs métiers", uiWarningList);
        }
        warningStage.show();
        warningStage.requestFocus();
        warningStage.show();
        warningStage.requestFocus();
    }

    @FXML
    private void showErrors(ActionEvent e) {
        if (errorStage == null) {
            errorStage = createErrorStage("Erreurs", uiErrorList);
        }
        errorStage.show();
        errorStage.requestFocus();
    }

    /**
     * The given list view becomes the root of a new non-modal 800 by 500 scene. The owner is set
     * only if this pane is already in a window, and the parameter hides the errors field.
     */
    private Stage createErrorStage(final String title, final ListView<ConstraintViolation> errors) {
        final Stage s = new Stage(StageStyle.DECORATED);
        if (title != null) {
            s.setTitle(title);
        }
        {
            s.initModality(Modality.NONE);
            if (getScene() != null) {
                s.initOwner(getScene().getWindow());
            }
        }

        {
            final Scene scene;
            scene = new Scene(errors, 800, 500);
            s.setScene(scene);

            scene.setFill(Color.TRANSPARENT);
        }

        {
            s.setResizable(true);
            s.setAlwaysOnTop(false);
            s.sizeToScene();
        }

        return s;
    }
}
