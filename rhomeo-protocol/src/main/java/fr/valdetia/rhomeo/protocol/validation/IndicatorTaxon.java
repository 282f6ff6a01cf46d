/*
 * Defines a class-level constraint for a Protocol that checks every taxon in the session dataset
 * has an indicator value. The checks read the session dataset, not the validated Protocol. In
 * initialize, the annotation's reference type selects a function that maps each statement to a
 * Pair. That Pair holds the taxon's cd_ref, or a negated cd_nom, and an indicator flag. isValid
 * applies the function to every dataset item. It fails with a count message when fewer distinct
 * identifiers are indicators than are present.
 */
package fr.valdetia.rhomeo.protocol.validation;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.api.data.Statement;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReference;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p02.FloreStatement;
import fr.valdetia.rhomeo.protocol.p05.OrthopteraStatement;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Constraint, checked by a Spring component, ensuring that every taxon entered in the session dataset has an
 * indicator value in the reference given by {@link #type()}.
 */
@Target ({ ElementType.TYPE })
@Retention (RetentionPolicy.RUNTIME )
@Constraint (validatedBy = IndicatorTaxon.Validator.class)
@Documented
public @interface IndicatorTaxon {

    // Must be FloreBassinReference or OrthopteraIndicatorReference, or a subtype; any other class
    // makes initialize throw.
    Class<? extends Reference> type();

    String message() default "Présence de taxons sans valeur indicatrice";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    @Component
    @Scope ("prototype")
    public static class Validator implements ConstraintValidator<IndicatorTaxon, Protocol> {

        @Autowired
        private Session session;

        TaxonOperator<Statement> operator;

        Function<Statement, Pair> isIndicator;

        @Override
        public void initialize(IndicatorTaxon constraintAnnotation) {
            // isAssignableFrom accepts subclasses too, and the flore branch is tested first.
            if (FloreBassinReference.class.isAssignableFrom(constraintAnnotation.type())) {
                operator = TaxonOperator.getOrCreate(new ProcessContext(session.getDataset(), session.getDataContext()));
                isIndicator = st -> {
                    FloreBassinReference ref;
                    try {
                        // Assumes every dataset item is a FloreStatement; any other item type
                        // fails this cast. The reference is looked up by cd_nom.
                        ref = operator.getFloreReference(((FloreStatement) st).getCd_nom());
                    } catch (Exception ex) {
                        throw new RhomeoRuntimeException(ex);
                    }
                    // A taxon missing from the reference counts on its own as non-indicator, under
                    // its negated cd_nom, which no cd_ref takes.
                    return ref == null ? new Pair(-((FloreStatement) st).getCd_nom(), false) : new Pair(ref.getCd_ref(), (ref.getCc() != null) || (ref.getHumidite() != null)
                            || (ref.getNutriment() != null));
                };
            } else if (OrthopteraIndicatorReference.class.isAssignableFrom(constraintAnnotation.type())) {
                operator = TaxonOperator.getOrCreate(new ProcessContext(session.getDataset(), session.getDataContext()));
                isIndicator = st -> {
                    OrthopteraIndicatorReference ref;
                    try {
                        // Orthoptera references are keyed by cd_ref, so the cd_nom is first
                        // converted through Taxref.
                        Integer cdRef = operator.getCdRef(((OrthopteraStatement) st).getCd_nom());
                        // A taxon missing from Taxref has no cd_ref, and so no reference row.
                        ref = cdRef == null ? null : operator.getOrthopteraReference(cdRef);
                    } catch (Exception ex) {
                        throw new RhomeoRuntimeException(ex);
                    }
                    // Indicator when hs_val or dm_val is strictly positive; zero or negative
                    // values on both count as non-indicator.
                    return ref == null ? new Pair(-((OrthopteraStatement) st).getCd_nom(), false) : new Pair(ref.getCd_ref(), (ref.getHs_val() > 0) || (ref.getDm_val() > 0));
                };
            } else {
                // Failing here stops the validator before isIndicator is left null for isValid.
                throw new IllegalArgumentException("Unsupported reference type : ".concat(String.valueOf(constraintAnnotation.type())));
            }
        }

        @Override
        public boolean isValid(Protocol value, ConstraintValidatorContext context) {
            Set<Integer> distinctRefs = new HashSet<>();
            Set<Integer> indicatorRefs = new HashSet<>();
            // Dataset items are cast unchecked; any lookup error is rethrown by isIndicator as
            // RhomeoRuntimeException and aborts validation.
            for (Statement st : (List<Statement>) session.getDataset().getItems()) {
                Pair p = isIndicator.apply(st);
                // Sets count each identifier once: statements with cd_ref 10, 10 and 20, where 20
                // lacks a value, give total 2 and indicator 1.
                distinctRefs.add(p.cd_ref);
                if (p.isIndicator) {
                    indicatorRefs.add(p.cd_ref);
                }
            }
            final int total = distinctRefs.size();
            final int indicator = indicatorRefs.size();
            // An empty dataset gives 0 and 0 and passes. The example above fails with "1 taxons
            // n'ont pas de valeur indicatrice parmi les 2 espèces saisies".
            if (indicator < total) {
                context.buildConstraintViolationWithTemplate("" + (total - indicator) + " taxons n'ont pas de valeur indicatrice parmi les "
                        + total + " espèces saisies").addConstraintViolation()
                        .disableDefaultConstraintViolation();
                return false;
            }
            return true;
        }
    }

    // Holds the cd_ref of a statement's taxon, or its negated cd_nom when it is missing from the
    // reference, and
    // whether that taxon has an indicator value.
    class Pair {

        /**
         * Used as a set key, so two statements of the same taxon, or two missing ones with the
         * same cd_nom, merge.
         */
        final int cd_ref;

        final boolean isIndicator;

        public Pair(int cd_ref, boolean isIndicator) {
            this.cd_ref = cd_ref;
            this.isIndicator = isIndicator;
        }
    }
}
