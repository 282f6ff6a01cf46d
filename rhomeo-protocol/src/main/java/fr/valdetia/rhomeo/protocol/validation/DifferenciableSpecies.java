/*
 * Defines a Bean Validation constraint for Integer getter methods that hold a taxon code, with a
 * nested Spring prototype validator that rejects hybridization complexes. initialize builds a
 * TaxonOperator from the session's dataset and data context, and isValid uses it to look up the
 * code's Taxref entry. Null codes, unknown codes and taxa with a null rank all pass. A rank equal
 * to INVALID_VALUE, in any case, yields a custom violation naming the taxon.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Constraint, checked by a Spring component, rejecting species referenced by a field which are hybridization
 * complexes.
 */
@Target ({ ElementType.METHOD })
@Retention (RetentionPolicy.RUNTIME )
@Constraint (validatedBy = DifferenciableSpecies.Validator.class)
@Documented
public @interface DifferenciableSpecies {

    /**
     * Taxref rank value marking a hybridization complex, compared ignoring case.
     */
    String INVALID_VALUE = "cx";

    String message() default "Les complexes d'hybridation ne sont pas pris en compte dans les calculs";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Scope ("prototype")
    public static class Validator implements ConstraintValidator<DifferenciableSpecies, Integer> {

        // Injected by Spring and dereferenced in initialize, so the validator must be created as a
        // Spring bean.
        @Autowired
        Session session;

        TaxonOperator<Statement> operator;

        @Override
        public void initialize(DifferenciableSpecies constraintAnnotation) {
            // Captures the session dataset and data context at initialization; a fresh prototype
            // instance gets a fresh operator.
            this.operator = TaxonOperator.getOrCreate(new ProcessContext(session.getDataset(), session.getDataContext()));
        }

        @Override
        public boolean isValid(Integer value, ConstraintValidatorContext context) {
            Taxref ref;
            try {
                // Short-circuiting keeps the lookup from receiving null, and the found entry is
                // kept in ref.
                if ((value == null) || ((ref = operator.getTaxref(value)) == null)) {
                    return true; // null values and unknown taxons are accepted
                }
            } catch (ReflectiveOperationException | IntrospectionException ex) {
                // Reflection and introspection failures are rethrown unchecked because isValid
                // cannot throw checked exceptions.
                throw new RhomeoRuntimeException(ex);
            }
            // The null check guards equalsIgnoreCase; a rank "CX" or "Cx" is rejected as well.
            if ((ref.getRang() != null) && ref.getRang().equalsIgnoreCase(INVALID_VALUE)) {
                // Disabling the default violation leaves only this message, which ends in lb_nom
                // or, when that is null, the numeric code.
                context.buildConstraintViolationWithTemplate(
                        "Les complexes d'hybridation ne sont pas pris en compte dans les calculs : ".
                                concat(ref.getLb_nom() == null ? String.valueOf(value) : ref.getLb_nom()))
                        .addConstraintViolation().disableDefaultConstraintViolation();
                return false;
            }
            return true;
        }

    }
}
