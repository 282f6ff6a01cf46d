package fr.valdetia.rhomeo.core.validation;

import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.annotations.RefersTo;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.util.RelationResolver;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

import javafx.beans.InvalidationListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Validator used by Bean Validation API, which check if an inputted value is contained
 * in a possible values set obtained from a referential.
 */
@Component
@Scope("prototype")
public class ReferenceValidator implements ConstraintValidator<RefersTo, Object> {

    @Autowired
    private Session session;
    @Autowired
    private RelationResolver resolver;
    /**
     * Possible values set, as expected from a referential.
     */
    private Set expectedValues;
    private String propertyTitle;
    
    /**
     * Current configured annotation, used to reinitialize the validator behavior.
     */
    private RefersTo annot;

    /**
     * Instances come from Spring; the prototype scope gives every constraint its own validator
     * state and listeners.
     */
    private ReferenceValidator() {
    }

    /**
     * Component initializer. Used after spring injection in order to listen to workflow step changes
     * of the current {@link Session}.
     */
    @PostConstruct
    private void init() {
        // Expected values are recomputed from the stored annotation each time the session's
        // workflow step changes.
        session.workflowStepProperty().addListener((InvalidationListener) obs -> {
            if (annot != null) {
                initialize(annot);
            }
        });
    }

    @Override
    public void initialize(RefersTo annot) {
        // The annotation is stored before anything can fail, so later reinitialisations still have
        // it.
        this.annot = annot;
        try {
            boolean bundleAvailable = InternationalResource.class.isAssignableFrom(annot.type());
            expectedValues = resolver.getPossibleValues(annot);
            propertyTitle  = annot.property();
            if (bundleAvailable) {
                try {
                    // The label from the type's resource bundle replaces the raw property name
                    // when one exists. If the lookup fails, the property name is kept.
                    propertyTitle = InternationalResource.getResourceString(annot.type(), annot.property(), "label");
                } catch (Exception e) {
                    RhomeoCore.LOGGER.log(Level.FINE, e, ()-> "No bundle available for property "+annot.property()+" of type "+annot.type());
                }
            }
        } catch (Exception ex) {
            RhomeoCore.LOGGER.log(Level.SEVERE, "Impossible to initialize validation capabilities for a reference !", ex);
            // On any failure the set is empty. Values that are not null or blank then fall through
            // to the rejection rules below.
            expectedValues = Collections.EMPTY_SET;
        }
        // Update listened data if reference has been changed
        if (session.getDataContext() != null && Reference.class.isAssignableFrom(annot.type())) {
            ObservableMap<Class<Reference>, Version> refs = session.getDataContext().getReferences();
            // Removing before adding means repeated calls to initialize never register the same
            // listener twice on the reference map.
            refs.removeListener(changeListener);
            refs.addListener(changeListener);
        }
    }
    
    /**
     * Analyse if a validated value is contained in a possible values set.
     * 
     * @param value The value to check.
     * @param context Validation context, receiving an error message when the value is rejected.
     * @return False if the value is rejected (an error message is then added to the given context),
     * true otherwise, notably when no value has been given (null or empty string).
     */
    @Override
    public boolean isValid(Object value, ConstraintValidatorContext context) {
        // Whitespace-only strings count as empty and are accepted.
        if (value == null || (value instanceof String && ((String)value).trim().isEmpty())) {
            // No value to check. Validator could not guess if it is mandatory.
            return true;
        } else if (expectedValues.contains(value)) {
            return true;
        } else {
            if (value instanceof Integer) {
                // The value 999999, as an Integer or a String, gets its own message instead of the
                // generic no-match message.
                if (((Integer)value) == 999999) {
                    StringBuilder b = new StringBuilder();
                    if (propertyTitle != null) {
                        b.append("Erreur m\u00e9tier (code ").append(value).append(" retourn\u00e9)");
                    }
                    ConstraintValidatorContext.ConstraintViolationBuilder builder = context.buildConstraintViolationWithTemplate(b.toString());
                    builder.addConstraintViolation();
                    // The default annotation message is suppressed, so only the built message is
                    // reported.
                    context.disableDefaultConstraintViolation();
                    return false;
                }
                if (((Integer)value) == 0) {
                    StringBuilder b = new StringBuilder();
                    if (propertyTitle != null) {
                        b.append(propertyTitle).append(" : ");
                    }
                    b.append("Aucune correspondance pour la valeur ").append(value);
                    ConstraintValidatorContext.ConstraintViolationBuilder builder = context.buildConstraintViolationWithTemplate(b.toString());
                    builder.addConstraintViolation();
                    context.disableDefaultConstraintViolation();
                    return false;
                }
            } else if (value instanceof String) {
                if ("999999".equals(value)) {
                    StringBuilder b = new StringBuilder();
                    if (propertyTitle != null) {
                        b.append("Erreur m\u00e9tier (code ").append(value).append(" retourn\u00e9)");
                    }
                    ConstraintValidatorContext.ConstraintViolationBuilder builder = context.buildConstraintViolationWithTemplate(b.toString());
                    builder.addConstraintViolation();
                    context.disableDefaultConstraintViolation();
                    return false;
                }
                
                // Any String that is not in the expected set is rejected.
                StringBuilder b = new StringBuilder();
                if (propertyTitle != null) {
                    b.append(propertyTitle).append(" : ");
                }
                b.append("Aucune correspondance pour la valeur ").append(value);
                ConstraintValidatorContext.ConstraintViolationBuilder builder = context.buildConstraintViolationWithTemplate(b.toString());
                builder.addConstraintViolation();
                context.disableDefaultConstraintViolation();
                return false;
            }
            // An Integer other than 0 or 999999, or a value of any other type, is accepted here
            // even when it is not in the expected set.
            return true;
        }
    }

    /**
     * Listen to a change on a referential property.
     */
    private final MapChangeListener<Class, Version> changeListener = (c) ->  {
        // Only a change to the reference type that this constraint uses triggers reinitialisation.
        if (annot != null && annot.type() == c.getKey()) {
            initialize(annot);
        }
    };
}
