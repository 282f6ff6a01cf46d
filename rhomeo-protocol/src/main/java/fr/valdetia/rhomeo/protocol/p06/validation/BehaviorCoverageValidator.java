/*
 * Bean Validation check that, for each year of the session's odonata statements, computes the
 * percentage of distinct species (by cd_ref) seen with at least one native behavior, and fails
 * when any year falls below the annotation's min. initialize stores min from the annotation.
 * isValid then builds a ProcessContext from the Session, runs the static computeBehaviorIndices
 * through the context's TaxonOperator, and adds one custom violation message per failing year.
 * Because computeBehaviorIndices is public and static, it can also be called without a validator
 * instance.
 */
package fr.valdetia.rhomeo.protocol.p06.validation;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.RhomeoRuntimeException;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.protocol.TaxonOperator;
import fr.valdetia.rhomeo.protocol.p06.Behavior;
import fr.valdetia.rhomeo.protocol.p06.BehaviorSpi;
import fr.valdetia.rhomeo.protocol.p06.OdonataStatement;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Calcule le pourcentage d'autochtonie par année et vérifie qu'elle soit
 * au-dessus du seuil donné. Il s'agit de la proportion d'espèces pour lesquelles
 * un comportement est renseigné (et compris dans la liste des comportements
 * autochtones {@link Behavior#PON}, {@link Behavior#IMM} et {@link Behavior#EXU})
 * dans la liste des espèces pour une année.
 *
 */
@Component()
@Scope("prototype")
public class BehaviorCoverageValidator implements ConstraintValidator<BehaviorCoverage, Protocol> {

    /**
     * Comportements autochtones (pour l'analyse de l'autochtonie).
     */
    private static final int[] ACCEPTED_BEHAVIORS = {Behavior.PON.getCode(), Behavior.IMM.getCode(), Behavior.EXU.getCode()};

    static {
        // Arrays.binarySearch in hasAcceptedBehavior only gives correct answers on a sorted array,
        // so the codes are sorted once when the class loads.
        Arrays.sort(ACCEPTED_BEHAVIORS);
    }

    @Autowired
    Session session;

    @Autowired
    BehaviorSpi bSpi;

    /**
     * Minimum pour une valeur valide (en %).
     */
    private float min = Float.NaN;

    @Override
    public void initialize(final BehaviorCoverage constraintAnnotation) {
        // Until this runs, min is NaN and every comparison against it in isValid is false, so no
        // year would be rejected; with prototype scope each validator instance keeps its own min.
        min = constraintAnnotation.min();
    }

    @Override
    public boolean isValid(final Protocol value, final ConstraintValidatorContext context) {
        // Checked exceptions from the computation are rethrown wrapped in RhomeoRuntimeException,
        // since isValid cannot declare them.
        try {
            final ProcessContext pContext = new ProcessContext(session.getDataset(), session.getDataContext());
            final Set<Index<Float>> behaviors = computeBehaviorIndices(pContext, TaxonOperator.getOrCreate(pContext), bSpi);
            boolean valid = true;
            for (final Index<Float> idx : behaviors) {
                // Each yearly index is checked on its own, and every failing year gets its own
                // message; e.g. with min 50, years at 40% and 60% produce one violation, for the
                // 40% year.
                if (idx.getValue() < min) {
                    addConstraintViolation(context, idx.getYear(), idx.getValue());
                    valid = false;
                }
            }
            if (!valid) {
                // Cancel default MessageInterpolator message.
                context.disableDefaultConstraintViolation();
            }
            return valid;
        } catch (Exception e) {
            throw new RhomeoRuntimeException(e);
        }
    }

    private void addConstraintViolation(final ConstraintValidatorContext context, final int year, final float value) {
        // Builds a multi-line message with the year, the computed and expected percentages (both
        // formatted with SIMPLE_DECIMAL_FORMAT) and the labels of the accepted behaviors, then
        // registers it as a violation on the context.
        final StringBuilder builder = new StringBuilder("Niveau d'autochtonie insuffisant pour l'année ")
                .append(year)
                .append(System.lineSeparator())
                .append("Pourcentage calculé : ")
                .append(RhomeoCore.SIMPLE_DECIMAL_FORMAT.format(value))
                .append('%')
                .append(System.lineSeparator())
                .append("Minimum attendu : ")
                .append(RhomeoCore.SIMPLE_DECIMAL_FORMAT.format(min))
                .append('%')
                .append(System.lineSeparator())
                .append("Comportements pris en compte pour l'autochtonie : ");
        for (final int i : ACCEPTED_BEHAVIORS) {
            // Codes with no matching Behavior are skipped; each label found is followed by ", ".
            RhomeoCore.getByCode(Behavior.class, i).ifPresent(b -> builder.append(b.getValue()).append(", "));
        }
        // On enlève la dernière virgule
        final int lastSeparator = builder.lastIndexOf(", ", builder.length() - 2);
        if (lastSeparator > 0) {
            builder.delete(lastSeparator, builder.length());
        }
        context.buildConstraintViolationWithTemplate(builder.toString())
                .addConstraintViolation();
    }

    private static boolean hasAcceptedBehavior(final OdonataStatement st) {
        // binarySearch returns a non-negative position only when the statement's behavior code is
        // one of the accepted codes.
        return (Arrays.binarySearch(ACCEPTED_BEHAVIORS, st.getBehavior()) >= 0);
    }

    /**
     * Walks the statements once and groups them into years: a year is closed when a statement from
     * a later year appears, and its index is 100 × species with an accepted behavior / distinct
     * species. Example: 4 distinct cd_refs in 2016, 3 of them with a PON, IMM or EXU statement,
     * gives 75.0 for 2016. Returns an empty set when there are no statements or the first one has
     * no date.
     */
    public static Set<Index<Float>> computeBehaviorIndices(final ProcessContext ctx,
            final TaxonOperator operator, final BehaviorSpi idxSpi) throws Exception {
        final List<OdonataStatement> statements = operator.getProcessData();
        final OdonataStatement firstStatement;
        if (statements.isEmpty() || (firstStatement = statements.get(0)).getDate() == null) {
            return Collections.EMPTY_SET;
        }
        int year = firstStatement.getDate().getYear();
        final Set<Index<Float>> results = new HashSet<>();
        final Set<Integer> distinctCdRefs = new HashSet<>();
        final Set<Integer> bestCdRefs = new HashSet<>();
        for (OdonataStatement statement : statements) {
            // A statement without a date ends the scan, so it and every statement after it are
            // left out; the open year is still closed after the loop.
            if (statement.getDate() == null) {
                break;
            }
            final int stYear = statement.getDate().getYear();
            // Only a later year closes the current one, so the grouping reads the list as sorted
            // by date; at each close the distinct set holds at least the statement that opened the
            // year, so the divisor is never zero.
            if (stYear > year) {
                results.add(idxSpi.createIndex(100f * bestCdRefs.size() / distinctCdRefs.size(), year));
                distinctCdRefs.clear();
                bestCdRefs.clear();
                year = stYear;
            }

            final Integer cdRef = operator.getCdRef(statement.getCd_nom());
            if (hasAcceptedBehavior(statement)) {
                // A species counts once per year even with several statements, and it counts as
                // native if any of those statements has an accepted behavior.
                bestCdRefs.add(cdRef);
            }
            distinctCdRefs.add(cdRef);
        }
        // Closes the last open year; distinctCdRefs is never empty here because the first
        // statement always passes the date check.
        results.add(idxSpi.createIndex(100f * bestCdRefs.size() / distinctCdRefs.size(), year));
        return results;
    }
}
