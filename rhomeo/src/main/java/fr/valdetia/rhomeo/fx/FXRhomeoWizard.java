/*
 * JavaFX panel that runs a session's workflow: a header with the chosen site, protocol, indicators
 * and step buttons, and a body whose center is swapped for each step. After Spring injection, a
 * listener on the session's workflow step drives everything. A null step unloads the context and
 * shows the dashboard, and the first non-null step loads the data context. Each step shows the
 * editor of the matching ProtocolEditorSpi, or a default pane. Chosen reference versions live in
 * the data context's references map, and any change there clears results and disables the later
 * steps.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.ui.ProtocolEditorSpi;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.data.DataContextManager;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.fx.edition.FXDatasetPane;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;

import org.geotoolkit.gui.javafx.util.TaskManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FXRhomeoWizard extends VBox {

    @FXML
    private Label uiSelectedSiteLbl;

    @FXML
    private Label uiSelectedProtocolLbl;

    @FXML
    private VBox uiHeader;

    @FXML
    private BorderPane uiBody;

    @FXML
    private HBox uiProtocolChosenBox;

    @FXML
    private GridPane uiProtocolStepsGrid;

    @FXML
    private Button uiRefUsedBtn;

    @FXML
    private Button uiStopProcessBtn;

    @FXML
    private Button uiStep1Btn;

    @FXML
    private Button uiStep2Btn;

    @FXML
    private Button uiStep3Btn;

    @FXML
    private Button uiStep4Btn;

    @Autowired
    private DataContextManager contextManager;

    @Autowired
    private Session session;

    /**
     * Searched by protocol identity in loadDataContext to find the editor provider for the loaded
     * protocol.
     */
    @Autowired
    List<ProtocolEditorSpi> editorSpis;

    /**
     * The next four fields are set by loadDataContext and cleared by unloadDataContext, so they
     * are null whenever the dashboard is shown.
     */
    private DataContext context;
    private Site site;
    private Protocol protocol;
    private ProtocolEditorSpi editorSpi;
    /**
     * Maps each of the four workflow steps to its header button; it is filled once in the
     * constructor and cannot be changed afterwards.
     */
    private final Map<WorkflowStep, Button> stepBtns;

    /**
     * Holds the FXML text, because the FINALIZATION step replaces it and every step change puts it
     * back.
     */
    private final String stopBtnOriginalText;

    public FXRhomeoWizard() {
        // Must run first, since it fills the @FXML fields that the following lines read.
        Rhomeo.loadFXML(this, FXRhomeoWizard.class);
        Map<WorkflowStep, Button> tmpMap = new HashMap<>();
        tmpMap.put(WorkflowStep.DATASET, uiStep1Btn);
        tmpMap.put(WorkflowStep.PROCESS, uiStep2Btn);
        tmpMap.put(WorkflowStep.RESULT, uiStep3Btn);
        tmpMap.put(WorkflowStep.FINALIZATION, uiStep4Btn);
        stepBtns = Collections.unmodifiableMap(tmpMap);
        for (Map.Entry<WorkflowStep, Button> entry : stepBtns.entrySet()) {
            // The click asks the session for the step; the view changes only when the session's
            // step property fires stepChanged.
            entry.getValue().setOnAction(evt -> session.requestWorkflowStep(entry.getKey()));
        }
        // A hidden header then takes no layout space either.
        uiHeader.managedProperty().bind(uiHeader.visibleProperty());

        ImageView im = new ImageView(Rhomeo.ICON_EXCHANGE_GRAY);
        im.setRotate(90);
        uiRefUsedBtn.setGraphic(im);
        uiStopProcessBtn.setGraphic(new ImageView(Rhomeo.ICON_STOP_RED));
        stopBtnOriginalText = uiStopProcessBtn.getText();

        //display step arrows
        ImageView imgArrow1 = new ImageView(Rhomeo.ICON_LONG_ARROW_RIGHT);
        // The arrows are disabled only for their look, and each one shows and takes space only
        // while the button after it is visible, so hiding a step also hides its leading arrow.
        imgArrow1.setDisable(true);
        imgArrow1.visibleProperty().bind(uiStep2Btn.visibleProperty());
        imgArrow1.managedProperty().bind(imgArrow1.visibleProperty());
        ImageView imgArrow2 = new ImageView(Rhomeo.ICON_LONG_ARROW_RIGHT);
        imgArrow2.setDisable(true);
        imgArrow2.visibleProperty().bind(uiStep3Btn.visibleProperty());
        imgArrow2.managedProperty().bind(imgArrow2.visibleProperty());
        ImageView imgArrow3 = new ImageView(Rhomeo.ICON_LONG_ARROW_RIGHT);
        imgArrow3.setDisable(true);
        imgArrow3.visibleProperty().bind(uiStep4Btn.visibleProperty());
        imgArrow3.managedProperty().bind(imgArrow3.visibleProperty());

        //draw arrow on half height
        final Rectangle2D arrowDisplay = new Rectangle2D(0d, Rhomeo.ICON_LONG_ARROW_RIGHT.getHeight()/4, Rhomeo.ICON_LONG_ARROW_RIGHT.getWidth(), Rhomeo.ICON_LONG_ARROW_RIGHT.getHeight()/2);
        imgArrow1.setViewport(arrowDisplay);
        imgArrow2.setViewport(arrowDisplay);
        imgArrow3.setViewport(arrowDisplay);

        // The arrows go in row 0 at columns 2, 4 and 6 of the grid; the step buttons' own cells
        // are set in the FXML.
        uiProtocolStepsGrid.add(imgArrow1, 2, 0);
        uiProtocolStepsGrid.add(imgArrow2, 4, 0);
        uiProtocolStepsGrid.add(imgArrow3, 6, 0);
    }

    /**
     * Runs after injection, when session is available; it starts from the unloaded state so the
     * dashboard shows first.
     */
    @PostConstruct
    private void init() {
        session.workflowStepProperty().addListener((obs, oldStep, newStep) -> stepChanged(obs, oldStep, newStep));
        unloadDataContext();
    }

    /**
     * Called only when the step goes from null to a step. The session must hold a data context
     * with a site and a protocol, because both are dereferenced below.
     */
    private void loadDataContext() {
        context = session.getDataContext();
        site = context.getSite();
        protocol = context.getProtocol();
        // Must follow the assignments above, since initializeReferences reads protocol and
        // this.context.
        initializeReferences();

        for (ProtocolEditorSpi spi : editorSpis) {
            // Matches by identity, and the first match wins; with no match, editorSpi stays null
            // (unload resets it) and the default panes are used.
            if (spi.getProtocol() == protocol) {
                editorSpi = spi;
                break;
            }
        }

        if (editorSpi != null && !editorSpi.getStepsToIgnore().isEmpty()) {
            for (WorkflowStep step : editorSpi.getStepsToIgnore()) {
                // A step without a button is skipped; hidden buttons stay hidden until
                // unloadDataContext makes them visible again.
                Button btn = stepBtns.get(step);
                if (btn != null) {
                    btn.setVisible(false);
                    btn.setManaged(false);
                }
            }
        }

        uiSelectedSiteLbl.setText(site.getName());
        uiSelectedProtocolLbl.setText(protocol.getName());
        // Re-added on each load because unloadDataContext clears every child of this box, the
        // label included.
        uiProtocolChosenBox.getChildren().add(uiSelectedProtocolLbl);

        // A protocol with no reference types has nothing to choose in showUsedRef.
        uiRefUsedBtn.setDisable(protocol.getReferenceTypes().isEmpty());

        //get all indicators
        final List<Indicator> indicators = session.getIndicators();
        //keep the ones of this protocol, sort them and add a label for each in ui box
        indicators.stream().filter((Indicator indicator) -> indicator.getProtocol() == protocol).sorted().forEach((Indicator indicator) -> {
            Label lbl = new Label(indicator.getName());
            lbl.getStyleClass().add("indicator-label");
            uiProtocolChosenBox.getChildren().add(lbl);
        });

        final Button pdfBtn = Rhomeo.createProtocolDocumentButton(protocol);
        pdfBtn.setText(null);
        pdfBtn.setPrefHeight(28);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button's height is pinned at
        // 28.
        pdfBtn.setMaxHeight(Double.NEGATIVE_INFINITY);
        pdfBtn.setMinHeight(Double.NEGATIVE_INFINITY);
        uiProtocolChosenBox.getChildren().add(pdfBtn);
        uiHeader.setVisible(true);

        // The path comes from the lower-cased protocol name, e.g. "ABC" gives
        // /fr/valdetia/rhomeo/images/abc.png; with no such resource, the empty background set by
        // unload stays.
        final String bgPath = "/fr/valdetia/rhomeo/images/" + protocol.getName().toLowerCase() + ".png";
        if (FXRhomeoWizard.class.getResource(bgPath) != null) {
            try (final InputStream stream = FXRhomeoWizard.class.getResourceAsStream(bgPath)) {
                // The image is drawn once, anchored at the bottom-left corner.
                final Background backgroundProtocol = new Background(new BackgroundImage(new Image(stream), BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, new BackgroundPosition(Side.LEFT, 0, true, Side.BOTTOM, 0, true), BackgroundSize.DEFAULT));
                setBackground(backgroundProtocol);
            } catch (IOException ex) {
                Rhomeo.LOGGER.log(Level.FINE, "Cannot load a background image !", ex);
            }
        }

        // An invalidation listener, so any change to the reference versions fires it. Results
        // built with the old versions are dropped, a RESULT or FINALIZATION view goes back to
        // PROCESS, and both later buttons stay disabled until stepChanged enables them again.
        session.getDataContext().getReferences().addListener((Observable obs) -> {
            if (session.getWorkflowStep() == WorkflowStep.RESULT || session.getWorkflowStep() == WorkflowStep.FINALIZATION) {
                session.requestWorkflowStep(WorkflowStep.PROCESS);
            }
            session.setResults(null);
            stepBtns.get(WorkflowStep.RESULT).setDisable(true);
            stepBtns.get(WorkflowStep.FINALIZATION).setDisable(true);
        });
    }

    /**
     * Puts the wizard back in its empty state: fields cleared, header hidden, and every step
     * button disabled, visible, managed and unmarked.
     */
    private void unloadDataContext() {
        // The site is saved before it is cleared so the dashboard keeps showing it; on the first
        // call from init it is null.
        final Site tmpSite = site;
        context = null;
        site = null;
        protocol = null;
        uiProtocolChosenBox.getChildren().clear();
        uiHeader.setVisible(false);
        editorSpi = null;
        for (Button stepBtn : stepBtns.values()) {
            stepBtn.setDisable(true);
            stepBtn.setVisible(true);
            stepBtn.setManaged(true);
            // removeAll drops every occurrence of the style class, not just the first.
            stepBtn.getStyleClass().removeAll("current-step");
        }

        final FXDashboardPane dashboard = session.getBean(FXDashboardPane.class);
        dashboard.siteProperty().set(tmpSite);
        uiBody.setCenter(dashboard);
        setBackground(Background.EMPTY);
    }

    /**
     * Opens a modal dialog with one references pane per reference type of the protocol. Valider
     * copies the selected versions into the data context and writes it; Annuler only closes. It
     * does nothing without a data context or a protocol.
     */
    @FXML
    private void showUsedRef() {
        final DataContext dc = session.getDataContext();
        if (dc == null) {
            return;
        }

        final Protocol protocol = dc.getProtocol();
        if (protocol == null) {
            return;
        }

        final Stage stage = Rhomeo.newStage();
        stage.setTitle("Choix des référentiels");
        VBox vbox = new VBox(10);
        vbox.getStyleClass().add("white-box");

        protocol.getReferenceTypes().forEach(description -> {
            try {
                final FXProtocolReferencesPane protocolReferences = new FXProtocolReferencesPane<>(description);
                vbox.getChildren().add(protocolReferences);
                VBox.setVgrow(protocolReferences, Priority.SOMETIMES);
            } catch (IntrospectionException ex) {
                // The forEach lambda cannot throw a checked exception, so it is rethrown
                // unchecked.
                throw new RhomeoRuntimeException(ex);
            }
        });

        Button validBtn = new Button("Valider");
        validBtn.getStyleClass().add("white-button");
        validBtn.setOnAction(evt -> {
            // The RESULT button is enabled only once that step has been reached, so results may
            // exist; the references listener would clear them, hence the question. Closing the
            // alert without a choice counts as NO.
            if (!stepBtns.get(WorkflowStep.RESULT).isDisabled()) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Si vous changez de version de référentiel maintenant, vos résultats seront supprimés. Continuer ?",
                    ButtonType.NO, ButtonType.YES);
                alert.setResizable(true);
                if (ButtonType.NO.equals(alert.showAndWait().orElse(ButtonType.NO))) {
                    return;
                }
            }
            // For each pane, every selected ReferenceLineItem puts its version under the pane's
            // reference class; each put fires the references listener from loadDataContext.
            vbox.getChildren().stream().filter(child -> (child instanceof FXProtocolReferencesPane))
                    .map(child -> (FXProtocolReferencesPane<?>) child).forEach(protoRefs -> {
                protoRefs.getItems().stream().filter(o -> o instanceof FXProtocolReferencesPane.ReferenceLineItem
                        && ((FXProtocolReferencesPane.ReferenceLineItem) o).isSelected()).forEach(o -> {
                    Version version = dc.getReferences()
                            .put(protoRefs.getReferenceClass(), ((FXProtocolReferencesPane.ReferenceLineItem) o).getVersion());
                });
            });
            // The stage is closed in finally, whether the write succeeds or fails; an IOException
            // is rethrown unchecked.
            try {
                contextManager.writeDataContext(dc);
            } catch (IOException ex) {
                throw new RhomeoRuntimeException(ex);
            } finally {
                stage.close();
            }
        });
        final Button cancelBtn = new Button("Annuler");
        cancelBtn.setCancelButton(true);
        cancelBtn.setOnAction(evt -> stage.close());
        cancelBtn.getStyleClass().add("white-button");
        final HBox validHbox = new HBox(5, cancelBtn, validBtn);
        validHbox.setAlignment(Pos.CENTER_RIGHT);
        vbox.getChildren().add(validHbox);

        Scene scene = new Scene(vbox);
        scene.getStylesheets().add("/fr/valdetia/rhomeo/theme.css");
        scene.getStylesheets().add("/fr/valdetia/rhomeo/fx/FXProtocolReferencesPane.css");
        stage.setScene(scene);
        // 130 px per reference type plus 80; e.g. two types give 2·130 + 80 = 340.
        stage.setMinHeight(protocol.getReferenceTypes().size() * 130 + 80);
        stage.setHeight(stage.getMinHeight());
        stage.setResizable(true);

        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.sizeToScene();
        // Blocks until the dialog is closed by either button.
        stage.showAndWait();
    }

    /**
     * Asks the session for a null step, which unloads the context and shows the dashboard. From
     * the dataset pane, when checkSaveChange gives a task, the request is made only if that task
     * succeeds with TRUE; otherwise the wizard stays on the step.
     */
    @FXML
    private void stopProcess() {
        final Node center = uiBody.getCenter();
        if (center instanceof FXDatasetPane) {
            // dataset/config step
            final Task<Boolean> saveTask = ((FXDatasetPane)center).checkSaveChange().orElse(null);
            if (saveTask != null) {
                saveTask.setOnSucceeded(evt -> {
                    if (Boolean.TRUE.equals(evt.getSource().getValue())) {
                        // The request is posted to the FX application thread.
                        Platform.runLater(() -> {
                            session.requestWorkflowStep(null);
                        });
                    }
                });
            } else {
                session.requestWorkflowStep(null);
            }
        } else {
            // other steps
            session.requestWorkflowStep(null);
        }
    }

    /**
     * Listener on the session's workflow step. The stop button's text and icon are reset first,
     * because only FINALIZATION changes them. Null unloads; a step coming from null loads the
     * context first; otherwise the old step loses its current-step mark.
     */
    private void stepChanged(final ObservableValue<? extends WorkflowStep> obs, final WorkflowStep oldStep, final WorkflowStep newStep) {
        uiStopProcessBtn.setText(stopBtnOriginalText);
        uiStopProcessBtn.setGraphic(new ImageView(Rhomeo.ICON_STOP_RED));
        if (newStep == null) {
            //on unload
            unloadDataContext();
        } else {
            if (oldStep == null) {
                loadDataContext();
            } else {
                final Button btn = stepBtns.get(oldStep);
                if (btn != null && btn.getStyleClass().contains("current-step")) {
                    btn.getStyleClass().remove("current-step");
                }
            }
            final Button btn = stepBtns.get(newStep);
            // Enabling marks the step as reached; it stays clickable until unload or a references
            // change disables it.
            btn.setDisable(false);
            btn.getStyleClass().add("current-step");
            // The SPI's editor takes precedence, and the default panes are used only when it gives
            // none.
            Node body = createNode(newStep);
            if (body == null) {
                switch (newStep) {
                    case DATASET:
                        body = session.getBean(FXDatasetPane.class);
                        break;
                    case PROCESS:
                        body = session.getBean(FXDefaultProcessingPane.class);
                        break;
                    case RESULT:
                        body = session.getBean(FXDefaultResultPane.class);
                        break;
                    case FINALIZATION:
                        body = session.getBean(FXFinalizationPane.class);
                        // On the last step the stop button reads as a return to the dashboard,
                        // with the app icon.
                        uiStopProcessBtn.setText("Retour au tableau de bord");
                        uiStopProcessBtn.setGraphic(new ImageView(Rhomeo.ICON));
                        break;
                }
            }
            uiBody.setCenter(body);
        }
    }

    /**
     * Returns the matched SPI's editor for the step, or null when no SPI matched the protocol.
     */
    private Node createNode(WorkflowStep step) {
        final Node node;
        if (editorSpi != null) {
            node = editorSpi.getEditor(step);
        } else {
            node = null;
        }
        return node;
    }

    /**
     * For each reference type of the protocol, refreshes its ReferenceManager in a background
     * task. When nothing is installed but remote versions exist, it offers to install the highest
     * one. Otherwise, or if the refresh fails, it picks the highest installed version, but only
     * when none is chosen yet. Any exception while setting up one type is logged, and the loop
     * goes on with the next.
     */
    private void initializeReferences() {
        if (protocol == null || protocol.getReferenceTypes().isEmpty()) {
            return;
        }
        // The context the refreshes were started for: a version is chosen in it only while the
        // wizard still shows it, as the user may go back to the dashboard before they end.
        final DataContext context = this.context;

        for (ReferenceDescription description : protocol.getReferenceTypes()) {
            try {
                final ReferenceManager<?> referenceManager = ReferenceManager.getOrCreate(description);
                final Task<ReferenceManager> task = referenceManager.refresh();

                task.setOnSucceeded(event -> {
                    if (referenceManager.getInstalledVersions().isEmpty() && !referenceManager.getDistantVersions().isEmpty()) {
                        Platform.runLater(() -> {
                            final StringBuilder builder = new StringBuilder("Aucune version du référentiel suivant n'est installée :")
                                    .append(System.lineSeparator())
                                    .append(description.getTitle())
                                    .append(System.lineSeparator())
                                    .append(System.lineSeparator())
                                    .append("Voulez-vous télécharger la plus récente ?");
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, builder.toString(), ButtonType.NO, ButtonType.YES);
                            alert.setHeaderText("Référentiel non installé");
                            alert.setResizable(true);
                            if (ButtonType.YES.equals(alert.showAndWait().orElse(ButtonType.NO))) {
                                // Collections.max uses Version's natural ordering, so "most
                                // recent" is the greatest version.
                                final Version max = Collections.max(referenceManager.getDistantVersions());
                                TaskManager.INSTANCE.submit(referenceManager.install(max)).setOnSucceeded(evt -> {
                                    //update selected reference version for the current context
                                    final DataContext dc = session.getDataContext();
                                    if (dc != null) {
                                        Platform.runLater(() -> {
                                            // Stored in whatever context the session holds when
                                            // the install ends, not the captured one.
                                            Version version = dc.getReferences().put(description.getReferenceType(), max);
                                        });
                                    }
                                });
                            }
                        });
                    } else {
                        // A version already chosen is kept; only a missing choice is filled in.
                        final Version selectedVersion = context.getReferences().get(description.getReferenceType());
                        if (selectedVersion == null && context == this.context && !referenceManager.getInstalledVersions().isEmpty()) {
                            //select max installed version
                            final Version max = Collections.max(referenceManager.getInstalledVersions());
                            context.getReferences().put(description.getReferenceType(), max);
                        }
                    }
                });

                // A failed refresh falls back to the versions already installed, with the same
                // rule as on success.
                task.setOnFailed(evt -> {
                    RhomeoCore.LOGGER.log(Level.WARNING, "Cannot update reference versions !", evt.getSource().getException());
                    final Version selectedVersion = context.getReferences().get(description.getReferenceType());
                    if (selectedVersion == null && context == this.context && !referenceManager.getInstalledVersions().isEmpty()) {
                        //select max installed version
                        final Version max = Collections.max(referenceManager.getInstalledVersions());
                        context.getReferences().put(description.getReferenceType(), max);
                    }
                });

                TaskManager.INSTANCE.submit(task);
            } catch (Exception e) {
                Rhomeo.LOGGER.log(Level.WARNING, "Cannot initialize reference !", e);
            }
        }
    }
}
