/*
 * Declares a class-level Bean Validation constraint, used on P09, whose validator ignores the
 * validated object. It reads the crop-code collection that I13Process stores in session user data
 * under SURFACE_KEY. The constraint fails when that collection holds any code in NON_IMPACTING. It
 * passes when the entry is absent, is not a Collection, or holds none of those codes.
 */
package fr.valdetia.rhomeo.protocol.p09;

import fr.valdetia.rhomeo.core.Session;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
@Constraint(validatedBy = Impacting.Validator.class)
@Documented
public @interface Impacting {

    // Each int is boxed to Integer for contains, matching the Integer codes held in I13Process's
    // noCount list.
    public static final int[] NON_IMPACTING = {17, 18, 19};

    String message() default "Les cultures non impactantes ne sont pas considérées fiables.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Prototype scope gives a new validator instance each time the container is asked for one.
    @Component
    @Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
    static class Validator implements ConstraintValidator<Impacting, P09> {

        @Autowired
        private Session session;

        @Override
        public void initialize(Impacting constraintAnnotation) {
        }

        @Override
        public boolean isValid(P09 value, ConstraintValidatorContext context) {
            // The result depends only on session state; the P09 value itself is never read.
            final Object o = session.getDataContext().getUserData().get(I13Process.SURFACE_KEY);
            if (o instanceof Collection) {
                final Collection selectedTypes = (Collection) o;
                for (int constant : NON_IMPACTING) {
                    if (selectedTypes.contains(constant)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
