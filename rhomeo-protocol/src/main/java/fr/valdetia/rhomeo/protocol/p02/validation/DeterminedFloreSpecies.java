/*
 * Bean Validation constraint placed on an Integer getter holding a taxon code and checked by the
 * nested Spring validator. The validator builds its TaxonOperator once in initialize from the
 * session's current dataset and data context. It then looks each code up in Taxref and leaves the
 * rank test to DeterminedSpecies.Validator.isDetermined.
 */
package fr.valdetia.rhomeo.protocol.p02.validation;

import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.reference.Taxref;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.validation.DeterminedSpecies;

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

import fr.valdetia.rhomeo.api.process.ProcessContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Flora version of {@link DeterminedSpecies}: the Taxref rank of the plant must be a species or
 * a subspecies. Unknown taxa pass.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = DeterminedFloreSpecies.Validator.class)
@Documented
public @interface DeterminedFloreSpecies {

    String message() default "L'espèce n'est pas déterminée";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Prototype scope gives each use of the constraint its own validator, whose operator reflects
    // the session at the moment initialize runs.
    @Component
    @Scope("prototype")
    public static class Validator implements ConstraintValidator<DeterminedFloreSpecies, Integer> {

        @Autowired
        Session session;

        TaxonOperator operator;

        @Override
        public void initialize(DeterminedFloreSpecies constraintAnnotation) {
            this.operator = TaxonOperator.getOrCreate(new ProcessContext(session.getDataset(), session.getDataContext()));
        }

        @Override
        public boolean isValid(Integer value, ConstraintValidatorContext context) {
            final Taxref ref;
            try {
                // A null code passes too; the assignment inside the condition only runs when the
                // code is not null.
                if (value == null || (ref = operator.getTaxref(value)) == null) {
                    return true;
                }
            } catch (ReflectiveOperationException | IntrospectionException ex) {
                // Checked lookup failures are wrapped in a runtime exception, since isValid cannot
                // declare them.
                throw new RhomeoRuntimeException(ex);
            }
            if (DeterminedSpecies.Validator.isDetermined(ref)) {
                return true;
            }
            // The message names the taxon by its Taxref label, or by the code itself when that
            // label is null; disabling the default violation leaves only this message instead of
            // the annotation's default one.
            context.buildConstraintViolationWithTemplate(
                    "Les espèces déterminées au genre ne sont pas prises en compte dans les calculs : ".concat(ref.getLb_nom() == null ? String.valueOf(value) : ref.getLb_nom()))
                    .addConstraintViolation().disableDefaultConstraintViolation();
            return false;
        }
    }
}
