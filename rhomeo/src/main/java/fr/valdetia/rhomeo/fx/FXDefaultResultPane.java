/*
 * Shows the indices computed for the current session in a JavaFX pane and lets the user export
 * them or move on to finalization. Spring builds each instance: the constructor loads the FXML
 * layout, then postConstruct fills the pane once the session and services are injected.
 * postConstruct sorts the session results into a per-year main table, a per-year complementary
 * table and one table per base class, using the two column-name helpers. It then starts an
 * asynchronous dataset validation whose outcome sets isInvalid, which drives the status label, the
 * detail table, the invalid-data grid and the proceed button.
 */
package fr.valdetia.rhomeo.fx;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.InternationalDescription;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Warning;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.AbstractParametrableIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexMapper;
import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.api.ui.AdditionalResultSpi;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;
import fr.valdetia.rhomeo.core.result.ResultWriter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.sis.util.ArgumentChecks;
import org.geotoolkit.gui.javafx.util.TaskManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each request for this bean its own pane, so nodes and bindings are never
 * shared between views.
 */
@Component("fr.valdetia.rhomeo.fx.FXDefaultResultPane")
@Scope("prototype")
public class FXDefaultResultPane extends VBox implements InternationalResource {

    /**
     * Resource key tried first for column headers of both base-class properties and index SPIs,
     * before the other fallbacks in the two column-name helpers.
     */
    public static final String COMPLEMENTARY_TABLE_HEADER_PROPERTY_KEY = "result-pane.complementary-table";
    
    /**
     * Only bean properties with these names become leading columns in the per-base-class tables;
     * any other property of the base class is ignored.
     */
    private static final List<String> BASE_FIELDS = Arrays.asList("name", "year");

    @FXML
    private Label uiSiteLbl;
    @FXML
    private TableView<IndexMapper<Integer>> uiSitePane;
    @FXML
    private GridPane uiInvalidateGridPane;
    @FXML
    private TableColumn<IndexMapper<Integer>, Integer> uiSiteYearColumn;
    @FXML
    private ToggleButton uiDisplayValuesToggleBtn;
    @FXML
    private ScrollPane uiAdditionalValuesScrollPane;
    @FXML
    private VBox uiAdditionalValuesBox;
    @FXML
    private VBox uiTableBox;
    @FXML
    private Label uiYearsLbl;
    @FXML
    private Label uiIndicatorLbl;
    @FXML
    private Label uiDataStatusLbl;
    @FXML
    private Label uiAdditionalLabel;

    /**
     * Field injection happens after the constructor returns, so these services can only be used
     * from postConstruct onward.
     */
    @Autowired
    private Session session;
    @Autowired
    private Validator validator;
    @Autowired
    private ResultWriter resultWriter;
    @Autowired
    private List<AdditionalResultSpi> additionalSpis;

    /**
     * True while the dataset breaks a non-warning constraint. postConstruct sets it to true before
     * validation finishes, so the pane starts in the non-conformant state.
     */
    private final SimpleBooleanProperty isInvalid = new SimpleBooleanProperty(false);

    /**
     * Only FXML loading and layout set-up happen here, because the injected fields are still null
     * at this point.
     */
    public FXDefaultResultPane() {
        Rhomeo.loadFXML(this, FXDefaultResultPane.class);
        uiSitePane.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The fixed row height of 25 is what the preferred-height binding in postConstruct
        // multiplies by the row count.
        uiSitePane.setFixedCellSize(25);
        // The "additional values" heading shows only when at least one complementary table or SPI
        // node has been added to the box.
        uiAdditionalLabel.visibleProperty().bind(Bindings.isNotEmpty(uiAdditionalValuesBox.getChildren()));
    }

    @PostConstruct
    public void postConstruct() {
        final Set<Index> results = session.getResults();
        // A null result set is rejected at once rather than failing later inside the loop.
        ArgumentChecks.ensureNonNull("results", results);

        // Primary values keyed by year, so each year becomes one row holding one value per primary
        // SPI name.
        final Map<Integer, IndexMapper<Integer>> mainResults = new HashMap<>();
        final List<IndexSpi> mainSpis = new ArrayList<>();
        final List<Indicator> indicators = new ArrayList<>();
        
        // Parametrable complementary values, grouped first by base class and then by base object,
        // so each base object becomes one row of its class's table.
        final Map<Class, Map<Object, IndexMapper>> complementaryResults = new HashMap<>();
        final Map<Integer, IndexMapper<Integer>> byYearComplementary = new HashMap<>();
        // Column SPIs per table. Complementary values that are not parametrable are filed under
        // the Integer.class key, matching their year-keyed rows.
        final Map<Class, List<IndexSpi>> indexSpis = new HashMap<>();

        for (Index index : results) {
            final Indicator indicator = index.getSpi().getIndicator();
            // Indicators and SPIs are deduplicated with contains, so each one appears once, in
            // first-seen order, until it is sorted.
            if(!indicators.contains(indicator)) {
                indicators.add(indicator);
            }
            if (index.getSpi().isPrimary()) {
                int year = index.getYear();
                IndexMapper<Integer> mapper = mainResults.computeIfAbsent(year, item -> new IndexMapper(item));
                if (!mainSpis.contains(index.getSpi())) {
                    mainSpis.add(index.getSpi());
                }
                // A later index with the same year and SPI name overwrites the earlier value in
                // that row.
                mapper.setValue(index.getSpi().getName(), index.getValue());
            }
            else {
                if(index instanceof AbstractParametrableIndex) {
                    AbstractParametrableIndex parametrableIndex = (AbstractParametrableIndex) index;
                    final Class baseClass = parametrableIndex.getBaseClass();
                    final Object base = parametrableIndex.getBase();
                        
                    final IndexSpi indexSpi = parametrableIndex.getSpi();
                    // Creates the nested map and row on first sight of a class or base object, so
                    // later indices for the same base fill the same row.
                    if(complementaryResults.get(baseClass) == null) {
                        complementaryResults.put(baseClass, new HashMap<>());
                    }
                    if(complementaryResults.get(baseClass).get(base) == null) {
                        complementaryResults.get(baseClass).put(base, new IndexMapper(base));
                    }
                    IndexMapper indexMapper = complementaryResults.get(baseClass).get(base);
                    indexMapper.setValue(indexSpi.getName(), parametrableIndex.getValue());
                    if(indexSpis.get(baseClass) == null) {
                        indexSpis.put(baseClass, new ArrayList<>());
                    }
                    final List<IndexSpi> spis = indexSpis.get(baseClass);
                    if(!spis.contains(indexSpi)) {
                        spis.add(indexSpi);
                    }
                }
                else {
                    int year = index.getYear();
                    IndexMapper<Integer> mapper = byYearComplementary.computeIfAbsent(year, item -> new IndexMapper(item));
                    
                    final List<IndexSpi> spis = indexSpis.computeIfAbsent(Integer.class, item -> new ArrayList<>());
                    if(!spis.contains(index.getSpi())) {
                        spis.add(index.getSpi());
                    }
                    mapper.setValue(index.getSpi().getName(), index.getValue());
                }
            }
        }
        // Sorting relies on Indicator's natural order. For indicators A and B with remarks r1 and
        // r2 and protocol remarks p, the text becomes "Indicateur(s) : A - r1, B - r2 - p".
        Collections.sort(indicators);
        final StringBuilder sbIndicator = new StringBuilder();
        sbIndicator.append("Indicateur(s) : ");
        final Protocol currentProtocol = session.getDataContext().getProtocol();
        boolean firstIndic = true;
        for(Indicator indicator : indicators) {
            if(!firstIndic) {
                sbIndicator.append(", ");
            }
            sbIndicator.append(indicator.getName()).append(" - ").append(indicator.getRemarks());
            firstIndic = false;
        }
        sbIndicator.append(" - ").append(currentProtocol.getRemarks());
                    

        // Primary results are constrained to year as first column
        uiSiteYearColumn.setCellValueFactory(cellData -> cellData.getValue().keyProperty());

        // Primary SPI columns are added in their natural sort order after the year column. Each
        // cell reads the value stored under that SPI's name in the row's mapper.
        mainSpis.stream().sorted().forEach(spi -> {
            final TableColumn<IndexMapper<Integer>, Number> column = new TableColumn<>(getIndexSpiColumnName(spi));
            column.setCellFactory(Rhomeo.ROUNDING_CELL_FACTORY);
            column.setCellValueFactory(cellData -> cellData.getValue().valueProperty(spi.getName()));
            uiSitePane.getColumns().add(column);
        });
        uiSitePane.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        final ObservableList<IndexMapper<Integer>> items = FXCollections.observableArrayList(mainResults.values());
        uiSitePane.setItems(items);
        // The table grows with its rows instead of scrolling: 3 years give 3 × 25 + 40 = 115
        // pixels.
        uiSitePane.prefHeightProperty().bind(Bindings.size(items).multiply(uiSitePane.fixedCellSizeProperty()).add(40));

        uiYearsLbl.setGraphic(new ImageView(Rhomeo.ICON_CIRCLE_GRAY));
        final StringBuilder sbYears = new StringBuilder();
        sbYears.append("Année(s) : ");
        boolean firstYear = true;
        // Only years that have primary results are listed, in ascending order, for example
        // "Année(s) : 2018, 2019".
        List<Integer> years = new ArrayList<>(mainResults.keySet());
        Collections.sort(years);
        for(Integer year : years) {
            if(!firstYear) {
                sbYears.append(", ");
            }
            sbYears.append(year);
            firstYear = false;
        }
        uiYearsLbl.setText(sbYears.toString());
        
        uiIndicatorLbl.setGraphic(new ImageView(Rhomeo.ICON_CIRCLE_GRAY));
        uiIndicatorLbl.setText(sbIndicator.toString());
        
        // Protocol label binding (add graphic)
        this.isInvalid.addListener((Observable observable) -> {
            if(!this.isInvalid.get()) {
                uiDataStatusLbl.setGraphic(new ImageView(Rhomeo.ICON_CHECK_GREEN));
                uiDataStatusLbl.setText("Les données sont conformes au protocole : "+currentProtocol.getRemarks());
            }
            else {
                uiDataStatusLbl.setGraphic(new ImageView(Rhomeo.ICON_TIMES_RED));
                uiDataStatusLbl.setText("Les données ne sont pas conformes au protocole : "+currentProtocol.getRemarks());
            }
        });
        // Moving from the initial false to true fires the listener, so the red non-conformant
        // status shows until validation reports back.
        this.isInvalid.set(true);
        
        // isInvalid binding
        uiInvalidateGridPane.visibleProperty().bind(isInvalid);
        uiInvalidateGridPane.managedProperty().bind(uiInvalidateGridPane.visibleProperty());
        
        // Constrain visibility of detail table
        uiTableBox.visibleProperty().bind(this.isInvalid.not().or(uiDisplayValuesToggleBtn.selectedProperty()));
        uiTableBox.managedProperty().bind(uiTableBox.visibleProperty());

        // Runs after every binding on isInvalid is in place, so the asynchronous result updates
        // all of them.
        validate();
        
        if(!byYearComplementary.isEmpty()) {
            TableView<IndexMapper<Integer>> table = new TableView<>(FXCollections.observableArrayList(byYearComplementary.values()));
            final TableColumn<IndexMapper<Integer>, Integer> yearColumn = new TableColumn<>("Année");
            yearColumn.setCellValueFactory(cellData -> cellData.getValue() == null ? null : cellData.getValue().keyProperty());
            table.getColumns().add(yearColumn);
            
            // This list is never null here, because each entry in byYearComplementary was added
            // alongside the Integer.class entry in indexSpis.
            indexSpis.get(Integer.class).stream().sorted().forEach(spi -> {
                final TableColumn<IndexMapper<Integer>, Number> column = new TableColumn<>(getIndexSpiColumnName(spi));
                column.setCellFactory(Rhomeo.ROUNDING_CELL_FACTORY);
                column.setCellValueFactory(cellData -> cellData.getValue().valueProperty(spi.getName()));
                table.getColumns().add(column);
            });
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            uiAdditionalValuesBox.getChildren().add(table);
        }
        
        // Each base class gets its own table. A class that introspection cannot handle is logged
        // and skipped, and the other tables are still built.
        for(Class baseClass : complementaryResults.keySet()) {
            try {
                final TableView<IndexMapper> tableView = buildIndexMapperTableView(baseClass, indexSpis.get(baseClass));
                final ObservableList additionalItems = FXCollections.observableArrayList(complementaryResults.get(baseClass).values());
                tableView.setItems(additionalItems);
                tableView.setFixedCellSize(25);
                tableView.setMinHeight(70);
                tableView.setMaxHeight(300);
                // Same height rule as the main table, limited to 70–300 pixels: 20 rows would ask
                // for 540 and get 300.
                tableView.prefHeightProperty().bind(Bindings.size(additionalItems).multiply(tableView.fixedCellSizeProperty()).add(40));
                uiAdditionalValuesBox.getChildren().add(tableView);
            } catch (IntrospectionException ex) {
                RhomeoCore.LOGGER.log(Level.WARNING, "Could not create tableview mapping {0}.", baseClass);
            }
        }
        
        
        final Button nextStepButton = new Button(getResourceString("proceed"));
        nextStepButton.getStyleClass().add("contrast");
        // Proceeding asks the session to move to the finalization step. The button shows and takes
        // space only while the data is valid.
        nextStepButton.setOnAction(event -> session.requestWorkflowStep(WorkflowStep.FINALIZATION));
        nextStepButton.visibleProperty().bind(this.isInvalid.not());
        nextStepButton.managedProperty().bind(nextStepButton.visibleProperty());
        
        final HBox bottomHBox = new HBox(nextStepButton);
        bottomHBox.setAlignment(Pos.CENTER_RIGHT);
        bottomHBox.setFillHeight(true);
        bottomHBox.setPrefSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        
        getChildren().add(bottomHBox);

        // SPI-supplied nodes go after the complementary tables. Any SPI that returns an empty
        // Optional adds nothing.
        for (AdditionalResultSpi spi : additionalSpis) {
            spi.getResultNode(session.getAdditionalValues()).ifPresent(node -> uiAdditionalValuesBox.getChildren().add(node));
        }
    }

    /**
     * Runs the validation as a TaskManager task so the pane does not block while the dataset is
     * checked.
     */
    private void validate() {
        final Runnable taskInit = () -> TaskManager.INSTANCE.submit("Validation du lot de données", () -> {
            // A violation counts as blocking only if its payload lacks Warning. A dataset with
            // warnings alone is reported as valid.
            final Set<ConstraintViolation<Dataset>> violations = validator.validate(session.getProcessContext().getData());
            final Iterator<ConstraintViolation<Dataset>> it = violations.iterator();
            while(it.hasNext()) {
                if (!it.next().getConstraintDescriptor().getPayload().contains(Warning.class)) {
                    return true;
                }
            }
            return false;
        }).setOnSucceeded(event -> Platform.runLater(() -> isInvalid.set((Boolean) event.getSource().getValue())));
        // The submission and handler set-up always run on the FX application thread: directly when
        // already there, otherwise queued with runLater.
        if (Platform.isFxApplicationThread()) {
            taskInit.run();
        } else {
            Platform.runLater(taskInit);
        }
    }

    @FXML
    public void exportData() {

        // Suggests the site name plus ".zip" as the file name, for example "MySite.zip".
        final String initialFileName = session.getDataContext().getSite().getName().concat(".zip");
        final FileChooser.ExtensionFilter zipFilter = new FileChooser.ExtensionFilter("Archive zip", "*.zip");
        final File outputFile = Rhomeo.askOutputFilePopup(initialFileName, this, zipFilter);

        // A null file means the user closed the chooser without choosing, so nothing is exported.
        if (outputFile == null) {
            return;
        }

        TaskManager.INSTANCE.submit("Export de résultats", () -> {
            // try-with-resources closes the zip file system, which writes the archive out. All
            // entries go under its single root directory.
            // An existing archive is replaced, not added to.
            Files.deleteIfExists(outputFile.toPath());
            try (final FileSystem fs = RhomeoCore.toZipFileSystem(outputFile.toPath())) {
                // Metadata, results, attributes and additional values are written in this order
                // into the same prepared root directory.
                resultWriter.prepareWriting(fs.getRootDirectories().iterator().next())
                        .writeMetadataText()
                        .writeResults()
                        .writeAttributs(session)
                        .writeAdditionalValues();
            }
            return true;
        });
    }
    
    /**
     * Builds a table for rows keyed by base objects of one class. Its leading columns come from
     * the class's "name" and "year" bean properties, followed by one column per SPI.
     */
    private <T> TableView<IndexMapper<T>> buildIndexMapperTableView(Class<T> baseClass, List<IndexSpi> indexSpis) throws IntrospectionException {

        // Bean introspection supplies the property descriptors, and so the getter used to fill
        // each base-field column.
        final BeanInfo beanInfo = Introspector.getBeanInfo(baseClass);
        
        TableView<IndexMapper<T>> tableView = new TableView<>();
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        
        for(final PropertyDescriptor desc : beanInfo.getPropertyDescriptors()) {
            final String dName = desc.getName();
            if(BASE_FIELDS.contains(dName)) {
                final TableColumn<IndexMapper<T>, Object> col = new TableColumn<>(getBaseColumnName(baseClass, dName));
                // Each cell calls the property's getter on the row's key object. A missing getter,
                // row or key gives an empty cell instead of an error.
                col.setCellValueFactory(cellData -> {
                    final TableColumn.CellDataFeatures value = (TableColumn.CellDataFeatures) cellData;
                    try {
                        final Method reader = desc.getReadMethod();
                        if(reader == null || value == null || value.getValue() == null || !(value.getValue() instanceof IndexMapper)) {
                            return null;
                        }
                        
                        final T target = ((IndexMapper<T>) value.getValue()).getKey();
                        return target == null ? null : new SimpleObjectProperty<>(reader.invoke((Object) target));

                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                        // Reflection failures are logged at INFO and leave the cell empty, so one
                        // bad getter does not stop the table from rendering.
                        RhomeoCore.LOGGER.log(Level.INFO, "Unable to build CellValueFactory for property {0}.", dName);
                        return null;
                    }
                });
                tableView.getColumns().add(col);
            }
        }
        
        // SPI columns follow the base-field columns in natural sort order and share the rounding
        // cell factory used by the main table.
        indexSpis.stream().sorted().forEach(spi -> {
            final TableColumn<IndexMapper<T>, Number> column = new TableColumn<>(getIndexSpiColumnName(spi));
            column.setCellValueFactory(cellData -> cellData.getValue().valueProperty(spi.getName()));
            column.setCellFactory(Rhomeo.ROUNDING_CELL_FACTORY);
            tableView.getColumns().add(column);
        });
        return tableView;
    }
    
    /**
     * Header lookup order: the complementary-table key for this property, then the property's own
     * resource, then the raw property name. Classes that are not InternationalResource always get
     * the raw name.
     */
    private static String getBaseColumnName(Class baseClass, String propertyName) {
        if(InternationalResource.class.isAssignableFrom(baseClass)) {
            try {
                return InternationalResource.getResourceString(baseClass, propertyName, COMPLEMENTARY_TABLE_HEADER_PROPERTY_KEY);
            }
            catch (MissingResourceException ex1) {
                try {
                    return InternationalResource.getResourceString(baseClass, propertyName);
                }
                catch (MissingResourceException ex2) {
                    RhomeoCore.LOGGER.log(Level.FINEST, "Missing ressource to display column name from {0}", InternationalResource.class.getSimpleName());
                    return propertyName;
                }
            }
        }
        return propertyName;
    }
    
    /**
     * Header lookup order: the complementary-table resource when the SPI is an
     * InternationalResource, then its label when it is an InternationalDescription, otherwise its
     * title.
     */
    private static String getIndexSpiColumnName(IndexSpi indexSpi) {
        if(indexSpi instanceof InternationalResource) {
            try {
                return ((InternationalResource) indexSpi).getResourceString(COMPLEMENTARY_TABLE_HEADER_PROPERTY_KEY);
            }
            catch (MissingResourceException ex1) {
                    // A missing resource is only logged at FINEST, and the lookup goes on to the
                    // label or title below.
                    RhomeoCore.LOGGER.log(Level.FINEST, "Missing ressource to display column name from {0}", InternationalResource.class.getSimpleName());
            }
        }
        if(indexSpi instanceof InternationalDescription) {
            return ((InternationalDescription) indexSpi).getLabel();
        }
        return indexSpi.getTitle();
    }
}
