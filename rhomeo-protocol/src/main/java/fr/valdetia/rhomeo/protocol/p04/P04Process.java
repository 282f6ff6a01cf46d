/*
 * Shared process behind I04 and I07: the indicator supplies a filter and a mapper, and call
 * applies both to every item of the context data.
 */
package fr.valdetia.rhomeo.protocol.p04;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Gives one index per analysis that holds the values an indicator needs.
 */
class P04Process extends Process {

    private final Indicator indicator;
    private final Predicate<P04Statement> valid;
    private final Function<P04Statement, Index> toIndex;

    P04Process(ProcessContext ctx, Indicator indicator, Predicate<P04Statement> valid, Function<P04Statement, Index> toIndex) {
        super(ctx);
        this.indicator = indicator;
        this.valid = valid;
        this.toIndex = toIndex;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    protected Set<Index> call() {
        // The title is built from the indicator's name, so each of I04 and I07 shows its own.
        updateTitle("Calcul " + indicator.getName());
        final Set<Index> result = new HashSet<>();
        // All items are read, not a subset per tracking point, and each one is cast to
        // P04Statement.
        for (Object o : ctx.getData().getItems()) {
            if (valid.test((P04Statement) o)) {
                // Results go into a HashSet, so indices that compare equal are kept once.
                result.add(toIndex.apply((P04Statement) o));
            }
        }
        return result;
    }
}
