/*
 * Builds the dashboard side pane where the user picks a stored site by name, creates one from an
 * imported shapefile or KML contour, views, edits, exports or deletes it, and opens protocol
 * editing for it. The selectedSiteProperty is the shared state at the centre. The name combo box
 * sets it through siteNameChanged. Its listener siteChanged clears and refills the form, and
 * prepareSiteFromForm reads the form back both when saving and when confirmCancelling checks for
 * unsaved changes. JavaFX bindings on the new-site, info and edit toggles derive each control's
 * visibility and editability. The constructor loads the FXML and wires those bindings, while
 * postConstruct runs after Spring injection and does all repository and session work.
 */
package fr.valdetia.rhomeo.fx;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import fr.valdetia.rhomeo.DocManager;
import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.core.BeanUtils;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.data.county.County;
import fr.valdetia.rhomeo.core.data.county.CountyRepository;
import fr.valdetia.rhomeo.core.data.site.DuplicatedKeyException;
import fr.valdetia.rhomeo.core.data.site.SiteImpl;
import fr.valdetia.rhomeo.core.data.site.SiteRepository;
import fr.valdetia.rhomeo.core.list.HumidZoneType;
import fr.valdetia.rhomeo.core.list.OdonateZoneBio;
import fr.valdetia.rhomeo.core.list.OrthoptereZoneBio;
import fr.valdetia.rhomeo.core.util.ExportUtils;

import java.awt.geom.NoninvertibleTransformException;
import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import javax.annotation.PostConstruct;
import javax.xml.stream.XMLStreamException;

import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.storage.DataStoreException;
import org.controlsfx.control.StatusBar;
import org.geotoolkit.data.FeatureCollection;
import org.geotoolkit.data.FeatureIterator;
import org.geotoolkit.data.FeatureStoreUtilities;
import org.geotoolkit.data.bean.BeanFeature;
import org.geotoolkit.data.kml.model.AbstractGeometry;
import org.geotoolkit.data.kml.model.Kml;
import org.geotoolkit.data.kml.model.KmlException;
import org.geotoolkit.data.kml.model.MultiGeometry;
import org.geotoolkit.data.kml.xml.KmlReader;
import org.geotoolkit.data.query.Query;
import org.geotoolkit.data.query.QueryBuilder;
import org.geotoolkit.data.shapefile.ShapefileFeatureStore;
import org.geotoolkit.display2d.GO2Utilities;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureBuilder;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.Property;
import org.geotoolkit.feature.type.AttributeDescriptor;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.feature.type.PropertyDescriptor;
import org.geotoolkit.geometry.jts.JTS;
import org.geotoolkit.gui.javafx.layer.FXFeatureTable;
import org.geotoolkit.gui.javafx.render2d.FXCoordinateBar;
import org.geotoolkit.gui.javafx.render2d.FXGeoToolBar;
import org.geotoolkit.gui.javafx.render2d.FXMap;
import org.geotoolkit.gui.javafx.render2d.FXNavigationBar;
import org.geotoolkit.gui.javafx.render2d.FXScaleBarDecoration;
import org.geotoolkit.gui.javafx.render2d.navigation.FXPanHandler;
import org.geotoolkit.gui.javafx.util.TaskManager;
import org.geotoolkit.map.FeatureMapLayer;
import org.geotoolkit.map.MapBuilder;
import org.geotoolkit.map.MapContext;
import org.geotoolkit.map.MapLayer;
import org.opengis.filter.Id;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;
import org.opengis.util.GenericName;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Dashboard menu pane: site selection, creation and edition, and protocol buttons.
 */
@Component
@Scope("prototype")
public class FXDashboardMenuPane extends BorderPane implements InternationalResource {

    // SITE MANAGEMENT PART //
    @FXML private ImageView uiConfigSiteImg;
    @FXML private ImageView uiCaretSiteImg;

    @FXML private Label uiSelectedSiteLbl;

    /**
     * Receives the protocol buttons built in postConstruct; the whole box is disabled while the
     * new-site toggle is selected.
     */
    @FXML private HBox protocolsBannerBox;

    // site selection
    @FXML private ComboBox<String> uiSitesList;
    /**
     * Visible only when a site is selected and no new site is being created; selecting it opens
     * the site information pane in read-only mode.
     */
    @FXML private ToggleButton uiInfoSiteToggleBtn;
    @FXML private BorderPane uiProtocolSitePane;
    @FXML private HBox uiToCollapseButtonsSiteHbox;
    /**
     * Its selected state is the "creating a new site" mode that notNewSite and most bindings below
     * depend on; newSiteProperty exposes it to callers.
     */
    @FXML private ToggleButton uiNewSiteToggleBtn;

    // site edition
    @FXML private BorderPane uiSiteInfoPane;
    @FXML private GridPane uiInfoSiteGrid;
    @FXML private TextField uiNameSiteTxt;
    @FXML private TextField uiReferentSiteTxt;
    @FXML private Button uiImportContourBtn;
    @FXML private ComboBox<County> uiDepartmentSiteComboBox;
    @FXML private TextField uiStructureSiteTxt;
    @FXML private ComboBox<HumidZoneType> uiTypeZhSiteComboBox;
    @FXML private ComboBox<OdonateZoneBio> uiZbOdoSiteComboBox;
    @FXML private ComboBox<OrthoptereZoneBio> uiZbOrthoSiteComboBox;
    @FXML private TextArea uiTravauxSiteTxt;
    @FXML protected CheckBox uiTravBox;
    @FXML protected TextField uiTravTxt;

    @FXML private HBox uiInfoSelectedSiteBtnsBox;
    /**
     * Selecting this toggle lifts notEditing, which enables the text fields and, under conditions,
     * the odonate and orthoptere combo boxes of an existing site.
     */
    @FXML private ToggleButton uiEditSelectedSiteToggleBtn;
    @FXML private Button uiDownloadSelectedSiteBtn;
    @FXML private Button uiDeleteSelectedSiteBtn;
    @FXML private Button uiCancelBtn;
    @FXML private Button uiCreateSiteBtn;


    // rhomeo part //
    @Autowired
    private Session session;
    @Autowired
    private SiteRepository siteRepository;
    /**
     * Optional dependency: when absent, the department combo box is disabled, the county layer is
     * left off the contour view, and county matching by geometry is skipped.
     */
    @Autowired(required=false)
    private CountyRepository countyRepository;
    /**
     * Read only inside the PDF buttons' click handlers, so the constructor can create those
     * buttons before Spring has injected this field.
     */
    @Autowired
    private DocManager docManager;

    // site management part //
    private final ObjectProperty<MultiPolygon> geomToAdd = new SimpleObjectProperty<>();
    /**
     * Current site of the pane: null when nothing is selected, and a SiteImpl with a null name
     * while a new site is being created; geomToAdd above holds the contour that will be saved with
     * it.
     */
    private final ObjectProperty<Site> selectedSiteProperty;

    /**
     * County lookup keyed by county code, filled in postConstruct; it stays null without a county
     * repository, so every lookup first checks for null.
     */
    private Map<String, County> counties;

    // binding object for communicate/transmit information between zone type combo box
    private final BooleanBinding odoTypeFilled;
    /**
     * These bindings decide whether the odonate and orthoptere combo boxes are disabled, by
     * combining notEditing and notNewSite with whether the stored site already carries a
     * recognised code.
     */
    private final BooleanBinding odoTypeNotEditable;
    private final BooleanBinding odoTypeNotEditableAndNotNew;
    private final BooleanBinding orthoTypeFilled;
    private final BooleanBinding orthoTypeNotEditable;
    private final BooleanBinding orthoTypeNotEditableAndNotNew;

    // The selected site is not being edited
    private final BooleanBinding notEditing;
    // No new site is being created
    private final BooleanBinding notNewSite;

    /**
     * Constructor of the class, part where site management is initialized, style too.
     */
    public FXDashboardMenuPane() {
        // Must run first: every @FXML field is null until the FXML is loaded, and each statement
        // below uses them.
        Rhomeo.loadFXML(this, FXDashboardMenuPane.class);

        // site management
        uiConfigSiteImg.setImage(Rhomeo.ICON_COG);
        uiCaretSiteImg.setImage(Rhomeo.ICON_CARET_UP);

        // Local flag for the collapsible site pane, starting expanded; only the click handler on
        // the collapse box changes it.
        final BooleanProperty showSitesPaneProperty = new SimpleBooleanProperty(true);
        uiProtocolSitePane.visibleProperty().bind(showSitesPaneProperty);
        uiProtocolSitePane.managedProperty().bind(uiProtocolSitePane.visibleProperty());

        // Next block of code sets the site name into uiSelectedSiteLbl
        selectedSiteProperty = new SimpleObjectProperty<>(this, "selected site");
        // The combo box drives the selection and siteChanged writes the name back into it;
        // siteNameChanged returns early when the name already matches the selected site, which
        // stops that round trip from looping.
        uiSitesList.valueProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> siteNameChanged(observable, oldValue, newValue));
        selectedSiteProperty.addListener((ChangeListener<Site>) (observable, oldValue, newValue) -> siteChanged(observable, oldValue, newValue));
        // Keeps the collapsed-header label in step with the selection; while a named site is
        // selected the label is bound to the combo editor text, so typing in the editor updates it
        // live.
        selectedSiteProperty.addListener((ChangeListener<Site>) (observable, oldValue, newValue) -> {
            if (oldValue != null) {
                // The label is bound only while the previous value was a non-null site, so
                // unbinding is needed just in that case; setText on a bound property would throw.
                uiSelectedSiteLbl.textProperty().unbind();
            }
            if (newValue == null || newValue.getName() == null || newValue.getName().isEmpty()) {
                uiSelectedSiteLbl.setText(null);
            } else {
                uiSelectedSiteLbl.textProperty().bind(new SimpleStringProperty("SITE : ").concat(uiSitesList.getEditor().textProperty()));
            }
        });

        // The label appears only when the site pane is collapsed and a site is selected, so the
        // chosen site stays named while the pane is hidden.
        uiSelectedSiteLbl.visibleProperty().bind(showSitesPaneProperty.not().and(selectedSiteProperty.isNotNull()));
        uiSelectedSiteLbl.managedProperty().bind(uiSelectedSiteLbl.visibleProperty());

        // manage visible property for site info elements
        notNewSite = uiNewSiteToggleBtn.selectedProperty().not(); // for site info modes
        // Hidden both without a selection and in creation mode, where the blank site under
        // creation has no information to show.
        uiInfoSiteToggleBtn.visibleProperty().bind(selectedSiteProperty.isNotNull().and(notNewSite));
        // collapse or expand the site pane
        uiToCollapseButtonsSiteHbox.setOnMouseClicked(event ->
        {
            // Reads the state before flipping it: an expanded pane gets the down caret as it
            // collapses, and a collapsed one gets the up caret as it expands.
            final boolean showPane = showSitesPaneProperty.get();

            if (showPane) {
                uiCaretSiteImg.setImage(Rhomeo.ICON_CARET_DOWN);
            } else {
                uiCaretSiteImg.setImage(Rhomeo.ICON_CARET_UP);
            }

            showSitesPaneProperty.setValue(!showPane);
        });

        // Click on create Site button
        uiSiteInfoPane.visibleProperty().bind(uiNewSiteToggleBtn.selectedProperty().or(uiInfoSiteToggleBtn.selectedProperty().and(uiInfoSiteToggleBtn.visibleProperty())));
        // The info pane shows in creation mode or in info mode; testing the info toggle's
        // visibility as well matters because that toggle can stay selected after it is hidden, for
        // instance once the selection becomes null. Binding managed to visible makes hidden panes
        // take no layout space.
        uiSiteInfoPane.managedProperty().bind(uiSiteInfoPane.visibleProperty());

        // create form buttons visibility
        uiCreateSiteBtn.visibleProperty().bind(uiNewSiteToggleBtn.selectedProperty().or(uiEditSelectedSiteToggleBtn.selectedProperty()));
        // The save or create button and the cancel button appear together, only in creation or
        // edit mode.
        uiCreateSiteBtn.managedProperty().bind(uiCreateSiteBtn.visibleProperty());
        uiCancelBtn.visibleProperty().bind(uiCreateSiteBtn.visibleProperty());
        uiCancelBtn.managedProperty().bind(uiCancelBtn.visibleProperty());

        // Change text of uiCreateSiteBtn
        uiNewSiteToggleBtn.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // isNewSite means the selection is the unnamed SiteImpl made for creation mode.
            // Selecting the toggle while site "A" is shown asks confirmCancelling(A): yes replaces
            // the selection with a blank SiteImpl, which siteChanged turns into an empty form; no
            // resets the toggle, re-entering this listener with false, where nothing more happens
            // because A is named. Deselecting during creation asks the same question, then clears
            // the selection or re-selects the toggle.
            final Site selected = selectedSiteProperty.get();
            final boolean isNewSite = selected != null &&
                    (selected.getName() == null || selected.getName().trim().isEmpty());

            if (newVal) {
                if (!isNewSite) {
                    if (confirmCancelling(selected)) {
                        final SiteImpl impl = new SiteImpl(null);
                        selectedSiteProperty.set(impl);
                    } else {
                        uiNewSiteToggleBtn.setSelected(false);
                    }
                }
            } else if (isNewSite) {
                if (confirmCancelling(selected)) {
                    selectedSiteProperty.set(null);
                } else {
                    uiNewSiteToggleBtn.setSelected(true);
                }
            }

            // Labels follow newVal even when the change was refused; the resetting setSelected
            // call re-enters this listener and sets them back.
            uiCreateSiteBtn.setText(newVal ? getResourceString("create-site") : getResourceString("save"));
            uiImportContourBtn.setText(newVal ? getResourceString("import-contour") : getResourceString("view-contour"));
        });

        // Button that opens biotopes typology
        final Button typeZhBtn = createPdfButton("Typologie_Habitats.pdf");
        // GridPane.add takes the column first and then the row, so the habitat typology button
        // goes to column 4, row 3 and the works typology button to column 5, row 0.
        uiInfoSiteGrid.add(typeZhBtn, 4, 3);

        // Button that opens works typology
        final Button typeTrav = createPdfButton("Typologie_Travaux.pdf");
        uiInfoSiteGrid.add(typeTrav, 5, 0);

        // Check and uncheck site info button
        uiInfoSiteToggleBtn.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Entering info mode switches the labels to save and view-contour and turns edit mode
            // off, so an existing site always opens read-only.
            if (newValue) {
                uiCreateSiteBtn.setText(getResourceString("save"));
                uiImportContourBtn.setText(getResourceString("view-contour"));
                uiImportContourBtn.setGraphic(new ImageView(Rhomeo.ICON_EYE_GRAY));
                uiEditSelectedSiteToggleBtn.setSelected(false);
                uiInfoSiteToggleBtn.setGraphic(new ImageView(Rhomeo.ICON_INFO_BLUE));
            } else {
                uiInfoSiteToggleBtn.setGraphic(new ImageView(Rhomeo.ICON_INFO_GREY));
            }
        });

        // Initial icon and tooltip are set here because the listener above only runs on later
        // changes.
        uiInfoSiteToggleBtn.setGraphic(new ImageView(Rhomeo.ICON_INFO_GREY));
        uiInfoSiteToggleBtn.setTooltip(new Tooltip(getResourceString("view-info-site-tooltip")));

        // Download, delete and edit buttons appear only in info mode for an existing site, never
        // during creation.
        uiInfoSelectedSiteBtnsBox.visibleProperty().bind(uiInfoSiteToggleBtn.selectedProperty().and(notNewSite));
        uiInfoSelectedSiteBtnsBox.managedProperty().bind(uiInfoSelectedSiteBtnsBox.visibleProperty());

        uiDownloadSelectedSiteBtn.setGraphic(new ImageView(Rhomeo.ICON_DOWNLOAD_BLUE));
        uiDownloadSelectedSiteBtn.setTooltip(new Tooltip(getResourceString("download-selected-site-tooltip")));

        uiDeleteSelectedSiteBtn.setGraphic(new ImageView(Rhomeo.ICON_TRASH_BLUE));
        uiDeleteSelectedSiteBtn.setTooltip(new Tooltip(getResourceString("delete-selected-site-tooltip")));

        uiEditSelectedSiteToggleBtn.setGraphic(new ImageView(Rhomeo.ICON_PENCIL_BLUE));
        uiEditSelectedSiteToggleBtn.setTooltip(new Tooltip(getResourceString("edit-selected-site-tooltip")));
        uiEditSelectedSiteToggleBtn.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                uiEditSelectedSiteToggleBtn.setGraphic(new ImageView(Rhomeo.ICON_PENCIL_WHITE));
            } else {
                uiEditSelectedSiteToggleBtn.setGraphic(new ImageView(Rhomeo.ICON_PENCIL_BLUE));
            }
        });

        // geomToAdd is filled by an import or by fillFormFromSite and read by
        // verifyMandatoryParameters and prepareSiteFromForm; the check icon on the import button
        // only marks a loaded contour during creation, since in view mode that button keeps its
        // eye icon.
        geomToAdd.addListener((ChangeListener<MultiPolygon>) (observable, oldValue, newValue) -> {
            if (uiNewSiteToggleBtn.isSelected()) {
                uiImportContourBtn.setGraphic((newValue != null) ? new ImageView(Rhomeo.ICON_CHECK_GRAY) : null);
            }
        });

        notEditing = uiEditSelectedSiteToggleBtn.selectedProperty().not();

        // Text fields are editable in edit mode or creation mode, while the department and zone
        // type combo boxes only open in creation mode, so an existing site cannot change them
        // here.
        uiNameSiteTxt.disableProperty().bind(notEditing.and(notNewSite));
        uiReferentSiteTxt.disableProperty().bind(notEditing.and(notNewSite));
        uiStructureSiteTxt.disableProperty().bind(notEditing.and(notNewSite));
        // postConstruct drops this binding and forces the combo box disabled when no county
        // repository is injected.
        uiDepartmentSiteComboBox.disableProperty().bind(notNewSite);
        uiTypeZhSiteComboBox.disableProperty().bind(notNewSite);
        uiTravauxSiteTxt.disableProperty().bind(notEditing.and(notNewSite));
        uiTravTxt.disableProperty().bind(notEditing.and(notNewSite));
        uiTravBox.disableProperty().bind(notEditing.and(notNewSite));

        // Odonate Type Disable
        odoTypeFilled = Bindings.createBooleanBinding(() -> {
            // Reads the code stored in the selected site, not the combo value; the combo's value
            // property is listed only so that the binding is recomputed when the user changes it.
            final Site site = selectedSiteProperty.get();
            if (site == null) return false;
            Optional<OdonateZoneBio> odoOpt = RhomeoCore.getByCode(OdonateZoneBio.class, site.getOdonateType());
            // a "CONTINENTAL" odonate type is not considered filled, so it stays editable
            return odoOpt.isPresent() && !OdonateZoneBio.CONTINENTAL.equals(odoOpt.get());
        }, selectedSiteProperty, uiZbOdoSiteComboBox.valueProperty());

        // Disabled when not creating and either not editing or already filled. Example in edit
        // mode: a stored code resolving to CONTINENTAL gives filled false, so the combo is
        // editable; any other recognised code disables it; a missing or unknown code leaves it
        // editable.
        odoTypeNotEditable = notEditing.or(odoTypeFilled);
        odoTypeNotEditableAndNotNew = notNewSite.and(odoTypeNotEditable);

        uiZbOdoSiteComboBox.disableProperty().bind(odoTypeNotEditableAndNotNew);


        // Orthoptere Type Disable

        orthoTypeFilled = Bindings.createBooleanBinding(() -> {
            // Unlike the odonate case, any recognised orthoptere code counts as filled, with no
            // exception.
            final Site site = selectedSiteProperty.get();
            if (site == null) return false;
            return RhomeoCore.getByCode(
                    OrthoptereZoneBio.class, site.getOrthoptereType())
                    .isPresent();
        }, selectedSiteProperty, uiZbOrthoSiteComboBox.valueProperty());

        // fillFormFromSite may preselect the "na" code when the site has none, but the stored code
        // stays empty, so in edit mode such a site keeps the combo editable.
        orthoTypeNotEditable = notEditing.or(orthoTypeFilled);
        orthoTypeNotEditableAndNotNew = notNewSite.and(orthoTypeNotEditable);

        uiZbOrthoSiteComboBox.disableProperty().bind(orthoTypeNotEditableAndNotNew);


        // Each converter displays an enum through its toString and parses text by taking the first
        // match of RhomeoCore.CODE_PATTERN in the trimmed input and looking it up by code; blank
        // text or no match gives null.
        uiTypeZhSiteComboBox.setConverter(new StringConverter<HumidZoneType>() {

            @Override
            public String toString(HumidZoneType object) {
                return object == null ? null : object.toString();
            }

            @Override
            public HumidZoneType fromString(String string) {
                // The assignment inside the condition trims the parameter in place, so the matcher
                // sees the trimmed text.
                if (string != null && !(string = string.trim()).isEmpty()) {
                    final Matcher matcher = RhomeoCore.CODE_PATTERN.matcher(string);
                    if (matcher.find()) return HumidZoneType.getByCode(matcher.group());
                }
                return null;
            }
        });

        uiZbOdoSiteComboBox.setConverter(new StringConverter<OdonateZoneBio>() {

            @Override
            public String toString(OdonateZoneBio object) {
                return object == null ? null : object.toString();
            }

            @Override
            public OdonateZoneBio fromString(String string) {
                if (string != null && !(string = string.trim()).isEmpty()) {
                    final Matcher matcher = RhomeoCore.CODE_PATTERN.matcher(string);
                    if (matcher.find()) return OdonateZoneBio.getByCode(matcher.group());
                }
                return null;
            }
        });

        uiZbOrthoSiteComboBox.setConverter(new StringConverter<OrthoptereZoneBio>() {

            @Override
            public String toString(OrthoptereZoneBio object) {
                return object == null ? null : object.toString();
            }

            @Override
            public OrthoptereZoneBio fromString(String string) {
                if (string != null && !(string = string.trim()).isEmpty()) {
                    final Matcher matcher = RhomeoCore.CODE_PATTERN.matcher(string);
                    if (matcher.find()) return OrthoptereZoneBio.getByCode(matcher.group());
                }
                return null;
            }
        });

        // Each list holds every constant of its enum; the converters set above are already in
        // place when the lists are installed.
        Rhomeo.initComboBox(uiTypeZhSiteComboBox, FXCollections.observableArrayList(HumidZoneType.values()));
        Rhomeo.initComboBox(uiZbOdoSiteComboBox, FXCollections.observableArrayList(OdonateZoneBio.values()));
        Rhomeo.initComboBox(uiZbOrthoSiteComboBox, FXCollections.observableArrayList(OrthoptereZoneBio.values()));

    }

    /**
     * Launched after the constructor, once dependencies are injected.
     */
    @PostConstruct
    private void postConstruct() {
        // siteRepository is injected only after the constructor, so the site names are loaded here
        // rather than there.
        Rhomeo.initComboBox(uiSitesList, siteRepository.findNames());

        // Guards the site combo box against losing unsaved work: the selected site is compared
        // with a new SiteImpl built from the form, and an equal result lets the mouse event
        // through. Otherwise yes clears the selection and refocuses the combo, while no consumes
        // the event so the click has no effect.
        final EventHandler<MouseEvent> filter = evt -> {
            if (MouseEvent.MOUSE_PRESSED.equals(evt.getEventType()) || MouseEvent.MOUSE_CLICKED.equals(evt.getEventType())) {
                final Site site = siteProperty().get();
                if (site == null || site.equals(prepareSiteFromForm(null))) {
                    return;
                }
                if (confirmCancelling(site)) {
                    selectedSiteProperty.set(null);
                    uiSitesList.requestFocus();
                } else {
                    evt.consume();
                }
            }
        };

        // The filter sees every mouse event but acts only on presses and clicks; after a "yes" on
        // the press the selection is null, so the following click returns at once instead of
        // asking again.
        uiSitesList.addEventFilter(MouseEvent.ANY, filter);

        // The disable property must be unbound before setDisable can be called on it; with the
        // combo box locked and empty, verifyMandatoryParameters rejects every new site for lack of
        // a department.
        if (countyRepository == null) {
            uiDepartmentSiteComboBox.disableProperty().unbind();
            uiDepartmentSiteComboBox.setDisable(true);
            Rhomeo.showAlert(Alert.AlertType.WARNING, "Impossible de charger la liste des départements. Il sera impossible de créer de nouveaux sites.");
        } else {
            counties = countyRepository.getAll();
            // Preselects the county of the currently selected site, looked up by its code, when
            // there is one.
            final String countyCode = siteProperty().get() == null ? null : siteProperty().get().getCountyCode();
            Rhomeo.initComboBox(uiDepartmentSiteComboBox, FXCollections.observableArrayList(counties.values()).sorted(), countyCode == null ? null : counties.get(countyCode));
            uiDepartmentSiteComboBox.setConverter(countyRepository.getStringConverter());
        }

        // Protocols are handled in sorted order, so buttons appear sorted in the banner; the four
        // named protocols are skipped.
        session.getProtocols().stream().sorted().forEach((Protocol protocol) -> {
            // Protocols P04, P05, P08 and P09 get no button
            if (!"P04".equals(protocol.getName()) && !"P05".equals(protocol.getName()) && !"P08".equals(protocol.getName()) && !"P09".equals(protocol.getName())) {
                final Button protocolButton = new Button(protocol.getName());
                protocolButton.getStyleClass().add("protocol-button");

                final StringJoiner chainBuilder = new StringJoiner(" / ");
                // Indicators are matched to the protocol by reference identity and joined with " /
                // " as "title (remarks)", for example "I1 (r1) / I2 (r2)" for two indicators.
                session.getIndicators()
                        .stream()
                        .filter((Indicator indicator) -> indicator.getProtocol() == protocol)
                        .sorted()
                        .forEach((Indicator indicator) -> {
                            chainBuilder.add(indicator.getTitle().concat(" (").concat(indicator.getRemarks()).concat(")"));
                        });

                final Tooltip tt = new Tooltip(chainBuilder.toString());
                tt.getStyleClass().add("protocol-popup-body");
                tt.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_BOTTOM_LEFT);
                // The anchor is computed each time the tooltip shows, from the button's top-right
                // corner in screen coordinates: a corner at x 300, y 500 places the tooltip's
                // bottom-left at 290, 510, and an x of 10 or less is kept unshifted.
                tt.setOnShowing((WindowEvent evt) -> {
                    final Bounds parentBounds = protocolButton.getBoundsInLocal();
                    final Point2D screen = protocolButton.localToScreen(parentBounds.getMaxX(), parentBounds.getMinY());
                    tt.setAnchorX((screen.getX() > 10.) ? screen.getX() - 10. : screen.getX());
                    tt.setAnchorY(screen.getY() + 10.);
                });
                protocolButton.setTooltip(tt);

                // Each button keeps its own listener and is enabled only for a non-null site that
                // the protocol reports as compatible; it starts disabled because the listener only
                // runs on later changes.
                selectedSiteProperty.addListener((ChangeListener<Site>) (observable, oldValue, newValue) -> {
                    protocolButton.setDisable((newValue == null || !protocol.isCompatible(newValue)));
                });
                protocolButton.setDisable(true);
                // Uses the selection at click time, which the disable rule above keeps non-null
                // and compatible.
                protocolButton.setOnAction((ActionEvent event) -> {
                    startEdition(selectedSiteProperty.get(), protocol);
                });
                protocolsBannerBox.getChildren().add(protocolButton);

                // Bound again for each button with the same expression; the banner stays disabled
                // throughout creation mode.
                protocolsBannerBox.disableProperty().bind(uiNewSiteToggleBtn.selectedProperty());
            }
        });
    }

    /**
     * Exposes the live property itself, so a caller that sets it triggers the same form refresh
     * and label update as a choice in the combo box.
     */
    public ObjectProperty<Site> siteProperty() {
        return selectedSiteProperty;
    }

    /**
     * Exposes the toggle's own property; setting it from outside runs the same confirmation
     * listener as a click.
     */
    public BooleanProperty newSiteProperty() {
        return uiNewSiteToggleBtn.selectedProperty();
    }

    /**
     * The session starts editing the site and protocol before the dataset step is requested, and
     * that order is kept here.
     */
    public void startEdition(final Site site, final Protocol protocol) {
        session.startEdition(site, protocol);
        session.requestWorkflowStep(WorkflowStep.DATASET);
    }

    @FXML
    private void downloadSelectedSite() throws DataStoreException, XMLStreamException, IOException, KmlException, TransformException {
        // Nothing happens without a selection or when the chooser is cancelled. The format follows
        // the chosen file's extension, case-sensitively: "a.shp" writes a shapefile, while "a.KML"
        // matches no branch and only shows the error alert. The folder is remembered under the
        // ExportUtils key before writing, even in that error case.
        final Site site = selectedSiteProperty.get();
        if (site == null) {
            return;
        }

        final FileChooser.ExtensionFilter[] filters = new FileChooser.ExtensionFilter[]{
                new FileChooser.ExtensionFilter("Archive zip", "*.zip"),
                new FileChooser.ExtensionFilter("Shapefile", "*.shp"),
                new FileChooser.ExtensionFilter("Keyhole Markup Language", "*.kml"),
                new FileChooser.ExtensionFilter("Tous", "*")};
        final File outputFile = Rhomeo.askOutputFilePopup(site.getName() + ".zip", this, filters);

        if (outputFile == null) {
            return;
        }

        Rhomeo.setPreviousPath(ExportUtils.class, outputFile.getParentFile());

        if (outputFile.getName().endsWith(".shp")) {
            ExportUtils.writeShp(site, outputFile);
        } else if (outputFile.getName().endsWith(".kml")) {
            ExportUtils.writeKml(site, outputFile);
        } else if (outputFile.getName().endsWith(".zip")) {
            ExportUtils.writeZip(site, outputFile);
        } else {
            Rhomeo.showAlert(Alert.AlertType.ERROR, getResourceString("alert-site-download"));
        }
    }

    @FXML
    private void deleteSelectedSite() {
        // Assumes a selected site, which holds while this button is shown because its box is only
        // visible in info mode.
        final Site selectedSite = selectedSiteProperty.get();
        final String siteName = selectedSite.getName();

        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                getFormatedResourceString("alert-site-deleted", siteName),
                ButtonType.YES, ButtonType.NO);
        alert.setResizable(true);
        final ButtonType res = alert.showAndWait().get();

        // The session removes the results and contexts first, while the repository still finds
        // the site; a session failure surfaces as a runtime exception and the site stays.
        if (res == ButtonType.YES) {
            try {
                session.serializeDeleteSite(siteName);
            } catch (IOException | IntrospectionException | ReflectiveOperationException ex) {
                throw new RhomeoRuntimeException(ex);
            }
            siteRepository.delete(siteName);

            // cancel asks confirmCancelling, which compares the deleted site with the form; with
            // an unchanged form the selection is cleared without a dialog.
            cancel();
        }
    }

    /**
     * Import a site shapefile or KML file
     *
     * @throws MalformedURLException
     * @throws DataStoreException
     */
    @FXML
    private void importSite() throws MalformedURLException, DataStoreException {
        // Selecting the toggle can be refused by its listener when the user keeps unsaved changes,
        // so isSelected is checked before importing; a cancelled file chooser then leaves creation
        // mode through cancel. A submitted import counts as success even if the task fails later.
        uiNewSiteToggleBtn.setSelected(true);
        if (uiNewSiteToggleBtn.isSelected() && !importShapefile()) {
            cancel();
        }
    }

    /**
     * Import a site contour when creating a site, otherwise view the selected site contour
     *
     * @throws MalformedURLException
     * @throws DataStoreException
     */
    @FXML
    private void importOrViewContour() throws MalformedURLException, DataStoreException {
        // In creation mode this loads a contour; otherwise it opens a map window owned by the
        // pane's window showing the selected site's stored contour.
        if (uiNewSiteToggleBtn.isSelected()) {
            importShapefile();
        } else {
            final Stage viewShpStage = createShpViewStage();
            viewShpStage.initOwner(getScene().getWindow());
            viewShpStage.show();
            viewShpStage.requestFocus();
        }
    }

    /**
     * Returns false only when no file is chosen; otherwise the read runs in the background and its
     * result is applied later on the FX thread.
     */
    private boolean importShapefile() throws MalformedURLException {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("ShapeFile (*.shp)", "*.shp", "*.SHP"),
                new FileChooser.ExtensionFilter("Keyhole Markup Language (*.kml)", "*.kml", "*.KML"));

        // The last import folder is remembered under this class's key, separate from the key used
        // by site downloads.
        final File prevPath = Rhomeo.getPreviousPath(FXDashboardMenuPane.class);
        if (prevPath != null) {
            fileChooser.setInitialDirectory(prevPath);
        }

        final File file = fileChooser.showOpenDialog(getScene().getWindow());
        if (file != null) {
            Rhomeo.setPreviousPath(FXDashboardMenuPane.class, file.getParentFile());
            // The task does not run until it is submitted at the end, so every listener below is
            // attached before any state change can occur.
            final Task<Feature> chooseFeature = choose(file.toURI());

            // Block in an intermediate stage to prevent the user from using the application until the task is over
            final Stage loadingStage = new Stage(StageStyle.TRANSPARENT);
            // A transparent, application-modal window with a spinner blocks the application while
            // reading; it closes once the task stops running, whether it succeeded, failed or was
            // cancelled.
            loadingStage.initModality(Modality.APPLICATION_MODAL);
            loadingStage.initOwner(getScene().getWindow());
            final ProgressIndicator pi = new ProgressIndicator();
            pi.setBackground(Background.EMPTY);

            Scene scene = new Scene(pi);
            scene.setFill(null);

            loadingStage.setScene(scene);
            loadingStage.show();

            chooseFeature.runningProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (!newValue) {
                    loadingStage.close();
                }
            });

            chooseFeature.setOnFailed((WorkerStateEvent evt) -> {
                Platform.runLater(() -> Rhomeo.showAlert(Alert.AlertType.ERROR, "Une erreur s'est produite lors de la lecture du fichier."));
            });

            // A null feature (empty file, no layer, or a cancelled choice) changes nothing. The
            // geometry is normalised to a MultiPolygon: a LinearRing becomes a Polygon, then a
            // Polygon becomes a one-member MultiPolygon. Any other geometry only raises an alert,
            // while the attributes below are still copied into the form.
            chooseFeature.setOnSucceeded((WorkerStateEvent evt) -> {
                Platform.runLater(() -> {
                    final Feature feature = chooseFeature.getValue();
                    if (feature == null) return;

                    Object o = (feature.getDefaultGeometryProperty() == null) ? null : (Geometry) feature.getDefaultGeometryProperty().getValue();
                    if ((o instanceof LinearRing)) o = ((Geometry) o).getFactory().createPolygon((LinearRing) o);
                    if ((o instanceof Polygon)) o = new MultiPolygon(new Polygon[]{(Polygon) o}, ((Geometry) o).getFactory());

                    if ((o instanceof MultiPolygon)) {
                        geomToAdd.set((MultiPolygon) o);
                    } else {
                        Rhomeo.showAlert(Alert.AlertType.ERROR, "Impossible d'importer la donnée car sa géométrie n'est pas un polygone.");
                    }

                    // Each attribute is matched by the enum constant's name first and then by its
                    // fallback names, all ignoring case; an absent or null attribute leaves that
                    // field as it was.
                    Property nameProp = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.NAME,
                            "nom", "nom_site", "nomSite", "siteName", "site_name");
                    if (nameProp != null && nameProp.getValue() != null) {
                        uiNameSiteTxt.setText(nameProp.getValue().toString());
                    }

                    Property refProp = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.REFERENT);
                    if (refProp != null && refProp.getValue() != null) {
                        uiReferentSiteTxt.setText(refProp.getValue().toString());
                    }

                    Property refTrav = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.TRAVAUX);
                    if (refTrav != null && refTrav.getValue() != null) {
                        uiTravauxSiteTxt.setText(refTrav.getValue().toString());
                    }

                    Property orgProp = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.ORG);
                    if (orgProp != null && orgProp.getValue() != null) {
                        uiStructureSiteTxt.setText(orgProp.getValue().toString());
                    }

                    Property orgSuivi = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.SUIVI);
                    if (orgSuivi != null && orgSuivi.getValue() != null) {
                        uiTravTxt.setText(orgSuivi.getValue().toString());
                    }

                    Property dep = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.COUNTY, "dept");
                    // The file's county code, trimmed, is looked up first; if the repository
                    // returns counties for the contour and that county is not among them, the
                    // first returned one wins. Example: the file says "01" while the lookup
                    // returns counties 38 and 73, so 38 is chosen.
                    County sourceCounty = dep != null && dep.getValue() != null && counties != null ? counties.get(dep.getValue().toString().trim()) : null;
                    if (geomToAdd.get() != null && countyRepository != null) {
                        final List<County> matching = countyRepository.get(geomToAdd.get());
                        if (!matching.isEmpty() && !matching.contains(sourceCounty)) {
                            sourceCounty = matching.get(0);
                        }
                    }
                    // Setting null here clears any county left over from a previous import.
                    if (sourceCounty != null) {
                        uiDepartmentSiteComboBox.setValue(sourceCounty);
                    } else {
                        uiDepartmentSiteComboBox.setValue(null);
                    }

                    Property type = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.TYPE,
                            "code_ty_01", "type_zone");
                    // Empty or missing codes leave the current selection untouched; only non-empty
                    // codes are looked up and selected.
                    if (type != null && type.getValue() != null && !type.getValue().toString().isEmpty()) {
                        uiTypeZhSiteComboBox.getSelectionModel().select(HumidZoneType.getByCode(type.getValue().toString()));
                    }

                    Property odo = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.ODONATE);
                    if (odo != null && odo.getValue() != null && !odo.getValue().toString().isEmpty()) {
                        uiZbOdoSiteComboBox.getSelectionModel().select(OdonateZoneBio.getByCode(odo.getValue().toString()));
                    }

                    Property ortho = getByNameIgnoreCase(feature, RhomeoCore.FT_PROPERTIES.ORTHOPTERE);
                    if (ortho != null && ortho.getValue() != null && !ortho.getValue().toString().isEmpty()) {
                        uiZbOrthoSiteComboBox.getSelectionModel().select(OrthoptereZoneBio.getByCode(ortho.getValue().toString()));
                    }
                });
            });

            // Submission starts the read; the loading window opened above is closed by the running
            // listener.
            TaskManager.INSTANCE.submit(chooseFeature);
        } else {
            Rhomeo.LOGGER.log(Level.INFO, "Un fichier .shp doit être choisi.");
            return false;
        }
        return true;
    }

    /**
     * Compares the local part of each property name with the enum constant's name ignoring case,
     * and only then tries the fallbacks, lower-cased into a set; null and empty fallbacks are
     * dropped. Example: with no direct match, a property named "Nom_Site" matches the fallback
     * "nom_site". Returns null when nothing matches.
     */
    private Property getByNameIgnoreCase(Feature source, RhomeoCore.FT_PROPERTIES p, String... fallback) {
        for (Property prop : source.getProperties()) {
            if (prop.getName().tip().toString().equalsIgnoreCase(p.name())) return prop;
        }

        if (fallback != null && fallback.length > 0) {
            final HashSet<String> lcNames = new HashSet<>(fallback.length);
            for (String str : fallback) {
                if (str != null && !str.isEmpty()) lcNames.add(str.toLowerCase());
            }
            for (Property prop : source.getProperties()) {
                if (lcNames.contains(prop.getName().tip().toString().toLowerCase())) return prop;
            }
        }
        return null;
    }

    /**
     * Get a {@link Task} reading a KML file, or else checking the entries of a shapefile,
     * popup a choice window if needed and get the selected {@link Feature}.
     *
     * @param shpFile
     * @return the {@link Task}, whose value may be {@code null} if no feature was found or chosen.
     */
    private Task<Feature> choose(final URI shpFile) {
        // Tries the file as KML first; any exception there switches to reading it as a shapefile.
        // If the shapefile read fails too, the KML exception is attached as suppressed so both
        // causes travel with the task failure. The task value is null for a file without layers,
        // an empty layer, or a cancelled choice.
        return new TaskManager.MockTask("Lecture d'un fichier", () -> {
            Feature feature = null;

            // Target CRS for every returned feature, whether it comes from KML or from a
            // shapefile.
            CoordinateReferenceSystem siteCRS = Rhomeo.getSiteCRS();

            try {
                final KmlReader kmlReader = new KmlReader();
                kmlReader.setInput(shpFile);
                kmlReader.setUseNamespace(false);
                // A successful KML read returns here, so the shapefile branch runs only after a
                // KML failure.
                return mapKml(kmlReader.read(), siteCRS);
            } catch (Exception kmlError) {
                try (ShapefileFeatureStore shpStore = new ShapefileFeatureStore(shpFile, "no namespace")) {

                    final Set<GenericName> names = shpStore.getNames();
                    if (names == null || names.isEmpty()) {
                        return null;
                    }
                    // Only the store's first layer name is read.
                    GenericName layerName = names.iterator().next();
                    final Query baseQuery = QueryBuilder.all(layerName);

                    final FeatureCollection col = shpStore.createSession(false).getFeatureCollection(baseQuery);

                    // A file without a CRS shows this alert, and the exception then fails the
                    // task, so the generic read-error alert from onFailed follows it.
                    if (col.getFeatureType().getCoordinateReferenceSystem() == null) {
                        Rhomeo.showAlert(Alert.AlertType.ERROR, "Aucune projection n'a été trouvée dans le fichier. Il est impossible d'importer les données.");
                        throw new IllegalArgumentException("No valid CRS in file " + shpFile.toString());
                    }

                    if (col.isEmpty()) {
                        // Empty file, nothing to import
                        feature = null;
                    } else if (col.size() == 1) {
                        // Only one entry, reprojecting is the only thing left to do
                        try (FeatureIterator it = col.subCollection(QueryBuilder.reprojected(layerName, siteCRS)).iterator()) {
                            // With a single entry no choice is needed; it is read through a query
                            // reprojected to the site CRS.
                            if (it.hasNext()) {
                                feature = it.next();
                            }
                        }
                    } else {
                        // More than one entry, we need to open a window to let the user choose the entry to import
                        final FeatureMapLayer tmpLayer = MapBuilder.createFeatureLayer(col);
                        // All entries are loaded into a read-only table; the user's choice is read
                        // back from tmpLayer's selection filter once OK is pressed.
                        final FXFeatureTable choiceTable = new FXFeatureTable();
                        choiceTable.setLoadAll(true);
                        choiceTable.setEditable(false);
                        choiceTable.init(tmpLayer);
                        // Builds the dialog inside Rhomeo.fxRunAndWait, whose return value becomes
                        // the feature: cancel or an empty selection gives null; otherwise the
                        // selected entries are queried in the site CRS and the first one returned
                        // is used.
                        feature = Rhomeo.fxRunAndWait(() -> {
                            final Alert a = new Alert(Alert.AlertType.CONFIRMATION, null, ButtonType.CANCEL, ButtonType.OK);
                            a.getDialogPane().setContent(choiceTable);
                            a.setHeaderText("Le fichier contient plusieurs entrées. Veuillez choisir celle à importer.");
                            a.setResizable(true);
                            if (ButtonType.OK.equals(a.showAndWait().orElse(ButtonType.CANCEL))) {
                                final Id selectionFilter = tmpLayer.getSelectionFilter();
                                if (selectionFilter != null) {
                                    final QueryBuilder builder = new QueryBuilder(layerName);
                                    builder.setFilter(selectionFilter);
                                    builder.setCRS(siteCRS);
                                    try (FeatureIterator it = col.subCollection(builder.buildQuery()).iterator()) {
                                        if (it.hasNext()) {
                                            return it.next();
                                        }
                                    }
                                }

                            }
                            return null;
                        });
                    }
                } catch (Exception e) {
                    // Keeps the KML failure attached to the shapefile failure before rethrowing,
                    // so the task fails with both.
                    e.addSuppressed(kmlError);
                    throw e;
                }
            }

            return feature;
        });
    }

    /**
     * Flattens the KML root feature into a simple "site" feature. Geometry-bound descriptors
     * become Geometry properties and the default geometry, so the last one found wins; other
     * attributes keep their binding with one nillable occurrence. Null values are skipped. A
     * geometry is tagged as WGS84 normalised geographic (longitude first) and transformed to the
     * target CRS. A geometry that convert cannot handle leaves the property unset, which later
     * yields the "not a polygon" alert.
     */
    private Feature mapKml(final Kml kml, final CoordinateReferenceSystem targetCRS) throws Exception {
        final Feature kmlFeature = kml.getAbstractFeature();
        final FeatureTypeBuilder builder = new FeatureTypeBuilder();
        builder.setName("site");
        GenericName geomName = null;
        for (PropertyDescriptor pType : kmlFeature.getType().getDescriptors()) {
            if (AbstractGeometry.class.isAssignableFrom(pType.getType().getBinding())) {
                builder.add(pType.getName(), Geometry.class);
                builder.setDefaultGeometry(pType.getName());
                geomName = pType.getName();
            } else if (pType instanceof AttributeDescriptor) {
                builder.add(pType.getName(), pType.getType().getBinding(), 1, 1, true, null);
            }
        }
        FeatureType targetType = builder.buildSimpleFeatureType();
        FeatureBuilder target = new FeatureBuilder(targetType);
        for (Property p : kmlFeature.getProperties()) {
            if (p.getValue() == null) {
                continue;
            }

            if (p.getName().equals(geomName)) {
                Geometry geom = convert(p.getValue());
                if (geom != null) {
                    JTS.setCRS(geom, CommonCRS.WGS84.normalizedGeographic());
                    target.setPropertyValue(p.getName(), JTS.convertToCRS(geom, targetCRS));
                }
            } else {
                target.setPropertyValue(p.getName(), p.getValue());
            }
        }
        // The built feature reuses the KML feature's identifier.
        return target.buildFeature(kmlFeature.getIdentifier().getID());
    }

    /**
     * A Polygon is returned as is. A MultiGeometry becomes a MultiPolygon of only its Polygon
     * members, so two polygons and a point give a MultiPolygon of two, and no polygons gives an
     * empty one. Anything else gives null.
     */
    private static Geometry convert(Object source) {
        if (source instanceof Polygon) {
            return (Geometry) source;
        }

        if (source instanceof MultiGeometry) {
            MultiGeometry kmlMulti = (MultiGeometry) source;
            List<Polygon> geoms = new ArrayList<>(0);
            for (AbstractGeometry abstractGeometry : kmlMulti.getGeometries()) {
                if (abstractGeometry instanceof Polygon) {
                    geoms.add((Polygon) abstractGeometry);
                }
            }

            return new GeometryFactory().createMultiPolygon(geoms.toArray(new Polygon[geoms.size()]));
        }
        return null;
    }

    /**
     * Create a stage showing the contour of the selected site on a map.
     *
     * @return {@link Stage}
     */
    private Stage createShpViewStage() {
        // Requires a selected site; the view is only opened outside creation mode, from the info
        // pane.
        Site currentSite = selectedSiteProperty.get();

        if (currentSite == null) {
            throw new IllegalArgumentException("Currently selected site was null here, but shouldn't be");
        }

        // Opens at 1024 by 768, resizable, titled with the site name.
        final Stage stage = Rhomeo.newStage();
        stage.setResizable(true);
        stage.setTitle(currentSite.getName());
        stage.setWidth(1024);
        stage.setHeight(768);

        final FXMap map = new FXMap(false);

        // scalebar
        map.addDecoration(new FXScaleBarDecoration());

        // handler to pan the map
        map.setHandler(new FXPanHandler(false));

        // mouse coordinates
        final FXCoordinateBar coordBar = new FXCoordinateBar(map);
        // The coordinate bar's CRS button is hidden so the map keeps the CRS set below.
        coordBar.setCrsButtonVisible(false);
        ((StatusBar) coordBar.getChildren().get(0)).getLeftItems().remove(0); // remove the first left item

        // top toolbar
        final FXNavigationBar navBar = new FXNavigationBar(map);
        ((HBox) navBar.getItems().get(0)).getChildren().remove(4);
        final FXGeoToolBar geoToolBar = new FXGeoToolBar(map);

        final BorderPane fillPane = new BorderPane();
        fillPane.setMaxWidth(Double.MAX_VALUE);
        final GridPane topgrid = new GridPane();
        navBar.setMaxHeight(Double.MAX_VALUE);
        geoToolBar.setMaxHeight(Double.MAX_VALUE);
        topgrid.add(navBar, 0, 0);
        topgrid.add(geoToolBar, 1, 0);
        // The second column grows, so the geo toolbar takes all width the navigation bar leaves.
        final ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        topgrid.getColumnConstraints().addAll(new ColumnConstraints(), col2);

        final MapContext context = MapBuilder.createContext();
        // County outlines are drawn under the site as plain lines; a failure to load them is only
        // logged and the site view still opens.
        if (countyRepository != null) {
            try {
                context.layers().add(MapBuilder.createFeatureLayer(countyRepository.getFeatures(),
                        GO2Utilities.STYLE_FACTORY.style(GO2Utilities.STYLE_FACTORY.lineSymbolizer())));
            } catch (Exception e) {
                Rhomeo.LOGGER.log(Level.WARNING, "Cannot show county layer", e);
            }
        }
        // Wraps the site itself as a feature through a mapping of the Site bean, so the layer
        // shows its stored geometry.
        final BeanFeature feature = new BeanFeature(currentSite, BeanUtils.createMapping(Site.class, null));
        final MapLayer layer = MapBuilder.createFeatureLayer(FeatureStoreUtilities.collection(feature));

        context.layers().add(layer);
        context.setAreaOfInterest(layer.getBounds());

        map.getContainer().setContext(context);
        try {
            // The canvas uses the site CRS and opens on the site layer's bounds; a CRS or
            // transform failure becomes an IllegalArgumentException.
            map.getCanvas().setObjectiveCRS(Rhomeo.getSiteCRS());
            map.getCanvas().setVisibleArea(layer.getBounds());
        } catch (FactoryException | TransformException | NoninvertibleTransformException e) {
            throw new IllegalArgumentException("Unable to defines canvas CRS", e);
        }

        // BorderPane arguments run center, top, right, bottom, left: map in the centre, toolbars
        // on top, coordinate bar below.
        final BorderPane allInOne = new BorderPane(map, topgrid, null, coordBar, null);

        final Scene scene = new Scene(allInOne); // set information about the future window
        stage.setScene(scene);
        return stage;
    }


    @FXML
    private void createOrUpdateSite() {
        // Nothing is saved unless the name, contour, department and zone type are all present.
        if (!verifyMandatoryParameters()) {
            return;
        }

        // creation or update
        final Site site = selectedSiteProperty.get();
        final String oldName = site == null ? null : site.getName();
        // The selected site must be a SiteImpl or null; prepareSiteFromForm writes the form into
        // that same object, so the object passed to the repository is the selected one.
        final SiteImpl impl = prepareSiteFromForm((SiteImpl) site);
        try {
            // Update path: an existing named site outside creation mode is updated under its old
            // name, then the session renames its stored data; anything else is created.
            if (oldName != null && !uiNewSiteToggleBtn.isSelected()) {
                siteRepository.update(impl, oldName);
                try {
                    session.serializeUpdateSiteName(impl, oldName);
                } catch (IOException | IntrospectionException | ReflectiveOperationException ex) {
                    throw new RhomeoRuntimeException(ex);
                }
            } else {
                siteRepository.create(impl);
            }
            // ObjectProperty only notifies when the reference changes, and impl is usually the
            // same object as the selection, so clearing first makes siteChanged and the protocol
            // buttons refresh with the saved values.
            selectedSiteProperty.set(null);
            selectedSiteProperty.set(impl);
        } catch (DuplicatedKeyException e) {
            // A duplicate name only shows a warning; the selection is not reset, and a refused
            // rename gives the site its stored name back.
            Rhomeo.showAlert(Alert.AlertType.WARNING, getFormatedResourceString("alert-site-createOrUpdate",
                    impl.getName()));
            if (oldName != null && !uiNewSiteToggleBtn.isSelected()) {
                impl.setName(oldName);
            }
        }

    }

    /**
     * All four checks always run so every field gains or loses its error style, but only the first
     * failing check shows an alert. Example: an empty name and no department mark both fields, yet
     * only the name warning appears.
     */
    private boolean verifyMandatoryParameters() {
        boolean result = true;

        // warns that name is mandatory for creating a site
        if (uiNameSiteTxt.getText() == null || uiNameSiteTxt.getText().trim().isEmpty()) {
            uiNameSiteTxt.getStyleClass().add("error-field");
            Rhomeo.showAlert(Alert.AlertType.WARNING, "Un nom doît avoir été renseigné pour créer un nouveau site.");
            result = false;
        } else {
            uiNameSiteTxt.getStyleClass().remove("error-field");
        }

        // warns that geometry is mandatory for creating a site
        if (geomToAdd.get() == null) {
            uiImportContourBtn.getStyleClass().add("error-field");
            if (result) {
                Rhomeo.showAlert(Alert.AlertType.WARNING, "Un contour doît avoir été importé pour créer un nouveau site.");
                result = false;
            }
        } else {
            uiImportContourBtn.getStyleClass().remove("error-field");
        }

        // warns that county is mandatory for creating a site
        if (uiDepartmentSiteComboBox.getSelectionModel().isEmpty()) {
            uiDepartmentSiteComboBox.getStyleClass().add("error-field");
            if (result) {
                Rhomeo.showAlert(Alert.AlertType.WARNING, "Un département doît avoir été sélectionné pour créer un nouveau site.");
                result = false;
            }
        } else {
            uiDepartmentSiteComboBox.getStyleClass().remove("error-field");
        }

        // warns that zone type is mandatory for creating a site
        if (uiTypeZhSiteComboBox.getSelectionModel().isEmpty()) {
            uiTypeZhSiteComboBox.getStyleClass().add("error-field");
            if (result) {
                Rhomeo.showAlert(Alert.AlertType.WARNING, "Un type de zone humide doît avoir été sélectionné pour créer un nouveau site.");
                result = false;
            }
        } else {
            uiTypeZhSiteComboBox.getStyleClass().remove("error-field");
        }

        return result;
    }

    @FXML
    private void cancel() {
        // A null selection or an unchanged form clears at once; otherwise only a "yes" in the
        // unsaved-changes dialog does.
        if (confirmCancelling(siteProperty().get())) {
            selectedSiteProperty.set(null);
        }
    }

    /**
     * Resets every field, the contour and the error styles; siteChanged calls this before
     * refilling, so no value from the previous site survives.
     */
    private void clearForm() {
        uiNameSiteTxt.setText("");
        uiReferentSiteTxt.setText("");
        uiStructureSiteTxt.setText("");
        uiTypeZhSiteComboBox.setValue(null);
        uiDepartmentSiteComboBox.setValue(null);
        uiZbOdoSiteComboBox.setValue((null));
        uiZbOrthoSiteComboBox.setValue(null);
        uiTravauxSiteTxt.setText("");
        uiTravTxt.setText("");
        uiTravBox.setSelected(false);
        geomToAdd.set(null);
        uiNameSiteTxt.getStyleClass().remove("error-field");
        uiImportContourBtn.getStyleClass().remove("error-field");
        uiDepartmentSiteComboBox.getStyleClass().remove("error-field");
        uiTypeZhSiteComboBox.getStyleClass().remove("error-field");
    }

    /**
     * Prepare a site using the data from the form.
     *
     * @param site Will not be used if it is {@code null}
     * @return site filled with the informations in the creation panel.
     */
    private SiteImpl prepareSiteFromForm(final SiteImpl site) {
        // Without a site a new SiteImpl is built around the contour; otherwise the given site is
        // updated in place, geometry included. Text fields are always copied, while county and the
        // three type codes are only written when their combo box has a selection, so an empty
        // combo keeps the site's earlier value.
        final SiteImpl siteToPrepare;
        if (site == null) {
            siteToPrepare = new SiteImpl(geomToAdd.get());
        } else {
            siteToPrepare = site;
            siteToPrepare.setGeometry(geomToAdd.get());
        }

        siteToPrepare.setName(uiNameSiteTxt.getText());
        siteToPrepare.setReferent(uiReferentSiteTxt.getText());
        siteToPrepare.setTravaux(uiTravauxSiteTxt.getText());
        siteToPrepare.setOrganization(uiStructureSiteTxt.getText());
        siteToPrepare.setTravText(uiTravTxt.getText());

        final County selectedItem = uiDepartmentSiteComboBox.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            siteToPrepare.setCountyCode(selectedItem.getCode());
        }

        if (!uiTypeZhSiteComboBox.getSelectionModel().isEmpty()) {
            siteToPrepare.setZoneType(uiTypeZhSiteComboBox.getSelectionModel().getSelectedItem().getCode());
        }

        if (!uiZbOdoSiteComboBox.getSelectionModel().isEmpty()) {
            siteToPrepare.setOdonateType(uiZbOdoSiteComboBox.getSelectionModel().getSelectedItem().getCode());
        }

        if (!uiZbOrthoSiteComboBox.getSelectionModel().isEmpty()) {
            siteToPrepare.setOrthoptereType(uiZbOrthoSiteComboBox.getSelectionModel().getSelectedItem().getCode());
        }

        return siteToPrepare;
    }

    private void fillFormFromSite(final Site site) {
        // Expects a non-null site; siteChanged clears the form first, so fields skipped below stay
        // empty.
        uiNameSiteTxt.setText(site.getName());
        uiReferentSiteTxt.setText(site.getReferent());
        uiStructureSiteTxt.setText(site.getOrganization());
        uiTravauxSiteTxt.setText(site.getTravaux());
        uiTravTxt.setText(site.getTravText());
        geomToAdd.set(site.getGeometry());

        final String cc = site.getCountyCode();
        // Same county choice as for imports: the stored code, trimmed, unless the repository
        // returns counties for the geometry that do not include it, in which case the first
        // returned one is chosen.
        County sourceCounty = cc == null || counties == null ? null : counties.get(cc.trim());

        if (site.getGeometry() != null && countyRepository != null) {
            final List<County> matching = countyRepository.get(site.getGeometry());
            if (!matching.isEmpty() && !matching.contains(sourceCounty)) {
                sourceCounty = matching.get(0);
            }
        }

        if (sourceCounty != null) {
            uiDepartmentSiteComboBox.setValue(sourceCounty);
        } else {
            uiDepartmentSiteComboBox.setValue(null);
        }

        if (site.getZoneType() != null && !site.getZoneType().isEmpty()) {
            uiTypeZhSiteComboBox.getSelectionModel().select(HumidZoneType.getByCode(site.getZoneType()));
        }

        if (site.getOdonateType() != null && !site.getOdonateType().isEmpty()) {
            uiZbOdoSiteComboBox.getSelectionModel().select(OdonateZoneBio.getByCode(site.getOdonateType()));
        }

        // An empty orthoptere code selects the "na" code in the combo box, while the site's stored
        // value stays empty.
        if (site.getOrthoptereType() == null || site.getOrthoptereType().isEmpty()) {
            uiZbOrthoSiteComboBox.getSelectionModel().select(OrthoptereZoneBio.getByCode("na"));
        } else {
            uiZbOrthoSiteComboBox.getSelectionModel().select(OrthoptereZoneBio.getByCode(site.getOrthoptereType()));
        }
        // The box is checked only when the stored text is exactly "Oui".
        uiTravBox.setSelected("Oui".equals(site.getTravText()));

        // Installed on every fill, replacing the previous handler; ticking writes "Oui" and a
        // works note, unticking writes "Non" and a no-works note, overwriting the works text area
        // each time.
        uiTravBox.setOnAction(event -> {
            boolean selected = uiTravBox.isSelected();
            if (selected) {
                uiTravTxt.setText("Oui");
                uiTravauxSiteTxt.setText("Travaux\n");
            } else {
                uiTravTxt.setText("Non");
                uiTravauxSiteTxt.setText("Pas de travaux\n");
            }
        });

    }

    /**
     * Select the site matching the name chosen in the site combo box.
     *
     * @param obs
     * @param oldName
     * @param newName
     */
    private void siteNameChanged(final ObservableValue<? extends String> obs, final String oldName, final String newName) {
        // Blank names clear the selection; any other name that differs from the current site's
        // name loads that site from the repository.
        final Site site = selectedSiteProperty.get();
        if (site != null && Rhomeo.equivalent(newName, site.getName())) {
            return;
        }
        if (newName == null || newName.trim().isEmpty()) {
            selectedSiteProperty.set(null);
        } else {
            selectedSiteProperty.set(siteRepository.findOne(newName));
        }
    }

    /**
     * If a new site has been selected, fill the form with it and update the site combo box.
     *
     * @param obs
     * @param oldValue
     * @param newValue
     */
    private synchronized void siteChanged(final ObservableValue<? extends Site> obs, final Site oldValue, final Site newValue) {
        // Clears before filling so values of the previous site never leak. A named site leaves
        // creation mode and an unnamed one stays in it; a null selection leaves creation mode and
        // empties the combo box. Setting the combo value goes back through siteNameChanged, which
        // stops at once because the names already agree.
        clearForm();
        if (newValue != null) {
            fillFormFromSite(newValue);
            if (newValue.getName() != null) {
                uiNewSiteToggleBtn.setSelected(false);
            }
            uiSitesList.setValue(newValue.getName());
        } else {
            uiNewSiteToggleBtn.setSelected(false);
            uiSitesList.setValue(null);
        }
    }

    /**
     * Ask for confirmation when the form differs from the given site. ButtonType.NO means no cancelling.
     *
     * @param toCancel
     * @return true if cancelling may go on.
     */
    private boolean confirmCancelling(final Site toCancel) {
        // A null site, or a site equal to a SiteImpl built from the form, returns true without a
        // dialog; otherwise only an explicit "yes" returns true, and closing the dialog counts as
        // "no".
        return Rhomeo.fxRunAndWait(() -> {
            if (toCancel != null && !toCancel.equals(prepareSiteFromForm(null))) {
                final Alert modifications = new Alert(Alert.AlertType.CONFIRMATION, getResourceString("unsaved-modification"), ButtonType.NO, ButtonType.YES);
                modifications.setResizable(true);
                if (ButtonType.NO.equals(modifications.showAndWait().orElse(ButtonType.NO))) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
	 * Create a button which opens a pdf about a habitat or works typology
	 *
	 * @param pdfPath
	 * @return A PDF Button
	 */
	private Button createPdfButton(final String pdfPath) {

		// The PDF is resolved as a resource relative to this class's package and opened through
		// the document manager on each click.
		Button b = new Button();
		b.setGraphic(new ImageView(Rhomeo.ICON_FILE_PDF));
		b.getStyleClass().add("transparent");
		b.setOnAction(event -> {
			docManager.openDocument(FXDashboardMenuPane.class.getResource(pdfPath));
		});
		return b;

	}

    @FXML
    private void inspirePrefs() {

        // Opens an application-modal window with a session-created FXInspireSiteMeta for the
        // selected site, which must not be null.
        final Stage prefStage = Rhomeo.newStage();

        prefStage.setTitle("Propriétés Inspire du site");
        prefStage.initModality(Modality.APPLICATION_MODAL);

        FXInspireSiteMeta popup = session.createPrototype(FXInspireSiteMeta.class);
        final String siteName = selectedSiteProperty.get().getName();
        // The site name is set before restorePrefFromSite is called, so the restore works on this
        // site.
        popup.setSiteName(siteName);
        popup.restorePrefFromSite();


        Scene scene = new Scene(popup);
        prefStage.setScene(scene);
        // Minimum size 530 by 230 keeps the preference form readable.
        prefStage.setMinWidth(530);
        prefStage.setMinHeight(230);
        prefStage.show();
        prefStage.requestFocus();
    }

}
