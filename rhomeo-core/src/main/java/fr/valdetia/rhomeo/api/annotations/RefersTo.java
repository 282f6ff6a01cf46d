/*
 * Declares a Bean Validation constraint, checked by ReferenceValidator, that ties a field or
 * getter to the values of one property of a given type. A predicate class can narrow those values.
 * Violations carry the default message unless another is given, and a payload such as Warning can
 * mark them as non-blocking.
 */
package fr.valdetia.rhomeo.api.annotations;

import fr.valdetia.rhomeo.core.validation.ReferenceValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Predicate;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * States that the annotated value must be one of the values of a property of another type: a
 * reference table, a code list or the counties.
 */
@Constraint(validatedBy = ReferenceValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface RefersTo {

    /**
     * @return The type holding the accepted values.
     */
    Class type();

    /**
     * @return The property of the type whose values are accepted.
     */
    String property();

    /**
     * @return A filter on the objects of the type, keeping those whose values are accepted.
     */
    Class<? extends Predicate> filterClass() default AcceptAll.class;

    // Bean Validation requires every constraint annotation to declare message, groups and payload,
    // and these three members keep that contract.
    String message() default "Valeur inconnue du référentiel.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Default filter, which keeps every object.
     */
    public static class AcceptAll implements Predicate<Object> {

        @Override
        public boolean test(Object t) {
            return true;
        }
    }
}
