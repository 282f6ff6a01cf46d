package fr.valdetia.rhomeo.core;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Dataset;
import fr.valdetia.rhomeo.api.data.ObjectWrapper;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.api.data.ReferenceDescription;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.AdditionalValue;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.ui.StatementEditor;
import fr.valdetia.rhomeo.api.ui.StatementEditorSpi;
import fr.valdetia.rhomeo.core.data.DashboardResultsManager;
import fr.valdetia.rhomeo.core.data.DataContextManager;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.preferences.ftp.FTPPreferences;
import fr.valdetia.rhomeo.core.util.SerializableDataContext;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import javax.validation.constraints.NotNull;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.sis.util.ArgumentChecks;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Spring component. When Spring supplies the context, this bean publishes itself as the static
 * instance used by getInstance.
 */
@Component
public class Session implements ApplicationContextAware {

    /**
     * Set and cleared only through setApplicationContext and close. The last bean to receive a
     * context wins.
     */
    private static Session INSTANCE;
    private ApplicationContext ctx;

    private Dataset dataset;
    private DataContext dataContext;
    private ProcessContext processContext;
    private Set<Index> results;
    private final Set<AdditionalValue> additionalValues = new HashSet<>();

    @Autowired
    private List<Protocol> protocols;

    @Autowired
    private List<Indicator> indicators;

    @Autowired
    private DataContextManager contextManager;

    @Autowired
    private DashboardResultsManager resultsManager;

    private final ReadOnlyObjectWrapper<WorkflowStep> workflowStep = new ReadOnlyObjectWrapper<>();

    /**
     * Throws rather than returning null, both before the context is set and after close.
     */
    public static Session getInstance() throws IllegalStateException {
        if (INSTANCE == null) {
            throw new IllegalStateException("Application context not initialized !");
        }
        return INSTANCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // A null context clears the static instance but keeps the old ctx field.
        if (applicationContext != null) {
            this.ctx = applicationContext;
            INSTANCE = this;
        } else {
            INSTANCE = null;
        }
    }

    /**
     * Properly close the application context.
     */
    public void close() {
        // Closing destroys the context's singletons, including this bean. Only
        // AbstractApplicationContext can be closed here, but the static instance is cleared in
        // every case.
        if (ctx instanceof AbstractApplicationContext) {
            ((AbstractApplicationContext) ctx).close();
        }
        INSTANCE = null;
    }

    /**
     * Create bean defined as agreed in session context, as given by qualifier
     * name, typed by specified class. A quality service : might throw
     * ClassCastException if qualifier does not reference a bean from this
     * class, or a any of its primitive.<br/>
     * The context configuration should ensure that the targeted bean is not
     * singleton. This method will fail else.
     *
     * @param <T> the type of the requested instance.
     * @param qualifier name of the desired bean in the applicationContext.
     * @param beanClass should be the class of the wanted bean or one of its
     * parent class.
     * @return a new instance, should not be null.
     * @throws IllegalArgumentException if referenced bean in context is not a
     * prototype.
     */
    public <T> T createPrototype(final String qualifier, final Class<T> beanClass) throws IllegalArgumentException {
        // Checked first so that a shared singleton is never returned where a new instance is
        // expected. Spring throws NoSuchBeanDefinitionException for an unknown name.
        if (ctx.getAutowireCapableBeanFactory().isPrototype(qualifier)) {
            return ctx.getBean(qualifier, beanClass);
        } else {
            throw new IllegalArgumentException("Given qualifier does not represent a prototype object !");
        }
    }

    /**
     * Create bean defined as agreed in session context, as given by qualifier
     * name. A quality service : might throw ClassCastException if qualifier
     * does not reference a bean from this class, or a any of its primitive.<br/>
     * The context configuration should ensure that the targeted bean is not
     * singleton. This method will fail else.
     *
     * @param qualifier name of the desired bean in the applicationContext.
     * @return a new instance, should not be null.
     * @throws IllegalArgumentException if referenced bean in context is not a
     * prototype.
     */
    public Object createPrototype(final String qualifier) throws IllegalArgumentException {
        if (ctx.getAutowireCapableBeanFactory().isPrototype(qualifier)) {
            return ctx.getBean(qualifier);
        } else {
            throw new IllegalArgumentException("Given qualifier does not represent a prototype object !");
        }
    }

    /**
     * Create bean defined as agreed in session context, typed by specified
     * class, using given constructor arguments.
     *
     * @param <T> the type of the requested instance.
     * @param beanClass should be the class of the wanted bean or one of its
     * parent class.
     * @param constructorArgs list of arguments for the constructor of the
     * prototype.
     * @return a new instance, should not be null.
     */
    public <T> T createPrototype(final Class<T> beanClass, final Object... constructorArgs) throws BeansException {
        // No prototype check here. The arguments go straight to Spring's getBean.
        return ctx.getBean(beanClass, constructorArgs);
    }

    @NotNull
    public FTPClient connectResultFTP() throws IOException, GeneralSecurityException {
        return ctx.getBean(FTPPreferences.class).getAccess(FTPPreferences.ACCESS_POINTS.CALCULETTE).createClient();
    }

    /**
     * Retrieve the bean of session context typed by specified class.
     *
     * @param <T> the type of the requested instance.
     * @param beanClass should be the class of the wanted bean or one of its
     * parent class.
     * @return the matching bean.
     */
    public <T> T getBean(final Class<T> beanClass) {
        return ctx.getBean(beanClass);
    }

    public Object getBean(final String beanName) {
        return ctx.getBean(beanName);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public Dataset getDataset() {
        return dataset;
    }

    /**
     * Steps in order: validate the arguments, restore the saved context or build a blank one, drop
     * stale references, then start an empty dataset. processContext, results and the workflow step
     * are left untouched.
     */
    public void startEdition(final Site site, final Protocol protocol) {
        ArgumentChecks.ensureNonNull("Site", site);
        ArgumentChecks.ensureNonNull("Protocol", protocol);
        if (!protocol.isCompatible(site)) {
            throw new IllegalArgumentException("Target site is not compatible with chosen protocol !");
        }
        final SerializableDataContext srDataContext;
        try {
            // I/O failures are rethrown unchecked, and in that case no field has been changed yet.
            srDataContext = contextManager.loadContext(site, protocol);
        } catch (IOException ex) {
            throw new RhomeoRuntimeException(ex);
        }
        // Both a missing saved context and one that cannot be converted fall back to a blank
        // DataContext.
        if (srDataContext != null) {
            final DataContext context = srDataContext.toDataContext(this);
            if (context != null) {
                dataContext = context;
            } else {
                dataContext = new DataContext(site, protocol);
            }
        } else {
            dataContext = new DataContext(site, protocol);
        }
        checkDataContext(dataContext);
        dataset = new Dataset(protocol);
    }

    private static void checkDataContext(final DataContext ctx) {
        for (ReferenceDescription description : ctx.getProtocol().getReferenceTypes()) {
            final ReferenceManager manager;
            try {
                manager = ReferenceManager.getOrCreate(description);
            } catch (IntrospectionException ex) {
                throw new RhomeoRuntimeException(ex);
            }

            // Removes the chosen reference for each type whose version is no longer installed.
            // Such a context then fails the reference count needed for the PROCESS step. The
            // installed versions are known once the manager has been refreshed.
            if (manager.getInstalledVersions().isEmpty()) {
                manager.refresh().run();
            }
            if (!manager.getInstalledVersions().contains(ctx.getReferences().get(description.getReferenceType())))
                ctx.getReferences().remove(description.getReferenceType());
        }
    }

    /**
     * The site already carries its new name, and oldName locates the stored entries. Dashboard
     * results are updated before references, and if the first call throws, the second does not
     * run.
     */
    public void serializeUpdateSiteName(final Site site, final String oldName) throws IOException, IntrospectionException, ReflectiveOperationException {
        resultsManager.updateDashboardResultsSiteName(site, oldName);
        contextManager.updateReferencesSiteName(oldName, site.getName());
    }

    /**
     * Same order as renaming: dashboard results first, then references.
     */
    public void serializeDeleteSite(final String siteName) throws IOException, IntrospectionException, ReflectiveOperationException {
        resultsManager.removeDashboardResultsForSite(siteName);
        contextManager.removeReferencesForSite(siteName);
    }

    public Set<Index> getResults() {
        return results;
    }

    public void setResults(Set<Index> results) {
        this.results = results;

    }

    public Set<AdditionalValue> getAdditionalValues() {
        return additionalValues;
    }

    public ProcessContext getProcessContext() {
        return processContext;
    }

    public void setProcessContext(final ProcessContext processContext) {
        this.processContext = processContext;
    }

    public ReadOnlyObjectProperty<WorkflowStep> workflowStepProperty() {
        return workflowStep.getReadOnlyProperty();
    }

    public WorkflowStep getWorkflowStep() {
        return workflowStep.get();
    }

    /**
     * Returns true only if the requested step is current after the call. A refused request leaves
     * the current step unchanged, and null resets the whole workflow.
     */
    public boolean requestWorkflowStep(final WorkflowStep newStep) {
        if (newStep == null) {
            clearWorkflow();
        } else {
            switch (newStep) {
                case DATASET:
                    if (dataContext != null) {
                        workflowStep.set(newStep);
                    }
                    break;
                case PROCESS:
                    if (processContext != null && dataContext != null) {
                        // Stale references are pruned first. Then every reference type needs an
                        // entry, so 2 types with 1 valid reference is refused.
                        checkDataContext(dataContext);
                        if (dataContext.getReferences().size() >= dataContext.getProtocol().getReferenceTypes().size()) {
                            workflowStep.set(newStep);
                        }
                    }
                    break;
                case RESULT:
                // These two steps only require results to be set. The step held before is not
                // checked.
                case FINALIZATION:
                    if (results != null) {
                        workflowStep.set(newStep);
                    }
                    break;
            }
        }

        return newStep == workflowStep.get();
    }

    private void clearWorkflow() {
        dataContext = null;
        dataset = null;
        processContext = null;
        results = null;
        // Cleared in place because the set is final and the same instance is handed out by
        // getAdditionalValues.
        additionalValues.clear();
        workflowStep.set(null);
    }

    public List<Protocol> getProtocols() {
        return protocols;
    }

    public List<Indicator> getIndicators() {
        return indicators;
    }

    public <T extends Reference> ReferenceDescription<T> getDescription(final Class<T> refType) {
        // Linear scan of all ReferenceDescription beans. Returns the first one whose type equals
        // refType exactly, or null when none matches.
        final Map<String, ReferenceDescription> beans = ctx.getBeansOfType(ReferenceDescription.class);
        for (ReferenceDescription desc : beans.values()) {
            if (desc.getReferenceType().equals(refType))
                return desc;
        }
        return null;
    }

    public void injectDependencies(final Object o) {
        ctx.getAutowireCapableBeanFactory().autowireBean(o);
    }

    /**
     * An editor for the exact type wins at once. Otherwise the most specific editor whose type is
     * a supertype is used: for T extends S extends Statement, an S editor beats a Statement
     * editor. Ties between unrelated supertypes follow the bean map order.
     */
    public Optional<StatementEditor> findEditor(final Class<? extends Statement> dataType) {
        ArgumentChecks.ensureNonNull("Data type", dataType);
        final Map<String, StatementEditorSpi> beans = ctx.getBeansOfType(StatementEditorSpi.class);
        StatementEditorSpi fallback = null;
        for (StatementEditorSpi spi : beans.values()) {
            final Class<? extends Statement> editorType = spi.getDataType();
            if (dataType.equals(editorType)) {
                return Optional.of(spi.createEditor());
            } else if (editorType.isAssignableFrom(dataType)) {
                if (fallback == null || fallback.getDataType().isAssignableFrom(editorType)) {
                    fallback = spi;
                }
            }
        }
        return fallback == null ? Optional.empty() : Optional.of(fallback.createEditor());
    }

    public <T> Optional<ObjectWrapper<T, ?>> getWrapper(final Class<T> dataType) {
        if (dataType == null) return Optional.empty();
        // Matches only an exact input type. An editor for a subclass or superclass is not found.
        final Map<String, ObjectWrapper> beans = ctx.getBeansOfType(ObjectWrapper.class);
        for (ObjectWrapper wrapper : beans.values()) {
            if (wrapper.getInputType().equals(dataType))  {
                return Optional.of(wrapper);
            }
        }
        return Optional.empty();
    }

    public Map<ReferenceDescription, Version> transform(final Map<Class<Reference>, Version> input) {
        // Null or empty input is returned as the same instance. A class with no description ends
        // up under a null key.
        if (input == null || input.isEmpty()) {
            return (Map) input;
        }

        final Map<ReferenceDescription, Version> result = new HashMap<>(input.size());
        for (Map.Entry<Class<Reference>, Version> entry : input.entrySet()) {
            result.put(getDescription(entry.getKey()), entry.getValue());
        }
        return result;
    }
}
