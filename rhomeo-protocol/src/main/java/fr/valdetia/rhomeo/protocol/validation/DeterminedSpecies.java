/*
 * Defines a Bean Validation constraint for Integer getter methods that hold a taxon code, with a
 * nested Spring prototype validator that checks the taxon's rank. The validator builds a
 * TaxonOperator from the session's dataset and data context in initialize. isValid then resolves
 * the code to its Taxref entry and passes it to isDetermined. Null codes and codes with no Taxref
 * entry pass. A known taxon whose rank is not expected yields a custom violation naming it.
 */
package fr.valdetia.rhomeo.protocol.validation;

import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.reference.Taxref;
import fr.valdetia.rhomeo.protocol.TaxonOperator;

import java.beans.IntrospectionException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Constraint, checked by a Spring component, ensuring that the Taxref rank of the species referenced by a field
 * is one of the {@link #EXPECTED_VALUES}.
 */
@Target ({ ElementType.METHOD })
@Retention (RetentionPolicy.RUNTIME )
@Constraint (validatedBy = DeterminedSpecies.Validator.class)
@Documented
public @interface DeterminedSpecies {

    /**
     * Expected Taxref ranks values, in lowercase.
     */
    String[] EXPECTED_VALUES = new String[] { "es", "sses" };

    String message() default "L'espèce n'est pas déterminante";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Scope ("prototype")
    public static class Validator implements ConstraintValidator<DeterminedSpecies, Integer> {

        // Injected by Spring, and read in initialize, so the validator only works when Spring
        // creates it.
        @Autowired
        Session session;

        TaxonOperator<Statement> operator;

        @Override
        public void initialize(DeterminedSpecies constraintAnnotation) {
            // Built once per instance from the session state at initialize time; prototype scope
            // gives each validator its own operator.
            this.operator = TaxonOperator.getOrCreate(new ProcessContext(session.getDataset(), session.getDataContext()));
        }

        @Override
        public boolean isValid(Integer value, ConstraintValidatorContext context) {
            Taxref ref;
            try {
                // Short-circuiting keeps getTaxref from being called with a null code; the lookup
                // result is captured in ref for the checks below.
                if ((value == null) || ((ref = operator.getTaxref(value)) == null)) {
                    return true; // null values and unknown taxons are accepted
                }
            } catch (ReflectiveOperationException | IntrospectionException ex) {
                // isValid cannot declare checked exceptions, so lookup failures surface unchecked.
                throw new RhomeoRuntimeException(ex);
            }
            if (isDetermined(ref)) {
                return true;
            }
            // Replaces the default message with one ending in the taxon name, or the raw code when
            // lb_nom is null, so code 123 with no name ends in ": 123".
            context.buildConstraintViolationWithTemplate(
                    "Les espèces déterminées au genre ne sont pas prises en compte dans les calculs : ".concat(ref.getLb_nom() == null ? String.valueOf(value) : ref.getLb_nom()))
                    .addConstraintViolation().disableDefaultConstraintViolation();
            return false;
        }

        // The rank is lowercased before comparison, so "ES" and "Es" both match "es"; a null rank
        // is never determined.
        public static boolean isDetermined(@NotNull Taxref ref) {
            if (ref.getRang() != null) {
                final String rang = ref.getRang().toLowerCase();
                for (String expected : EXPECTED_VALUES) {
                    if (rang.equals(expected)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
