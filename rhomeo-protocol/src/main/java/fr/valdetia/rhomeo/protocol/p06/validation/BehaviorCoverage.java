/*
 * Type-level constraint checked by BehaviorCoverageValidator; min is a percentage, so the default
 * of 50 asks for half of the species.
 */
package fr.valdetia.rhomeo.protocol.p06.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The share of species with an autochthonous behaviour must reach {@link #min()} percent each
 * year.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = BehaviorCoverageValidator.class)
public @interface BehaviorCoverage {

    /**
     * @return The minimum share, in percent.
     */
    float min() default 50f;

    String message() default "Niveau d'autochtonie insuffisant";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
