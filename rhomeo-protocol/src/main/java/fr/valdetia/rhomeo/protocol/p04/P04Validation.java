/*
 * Class-level constraint on analyses, checked by P04Validator; message, groups and payload are the
 * members every Bean Validation constraint has to declare.
 */
package fr.valdetia.rhomeo.protocol.p04;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * An analysis must give humine and acids (I04), or COT and PT (I07).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = P04Validator.class)
public @interface P04Validation {

    String message() default "Une analyse doit donner l'humine et les acides, ou le COT et le PT.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
