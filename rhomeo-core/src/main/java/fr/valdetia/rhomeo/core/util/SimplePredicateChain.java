/*
 * Combines predicates with a logical OR: test tries them in insertion order and returns at the
 * first one that accepts.
 */
package fr.valdetia.rhomeo.core.util;

import fr.valdetia.rhomeo.api.data.Statement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Accepts a statement when one of its predicates does (one predicate per chosen tracking point);
 * an empty chain accepts nothing.
 */
public class SimplePredicateChain implements Predicate<Statement>, Serializable {

    /**
     * Raw Predicate type, so each one receives the statement unchecked; callers add to this public
     * list directly.
     */
    public final Collection<Predicate> predicates = new ArrayList<>();

    @Override
    public boolean test(final Statement statement) {
        for (Predicate p : predicates) {
            if (p.test(statement)) {
                return true;
            }
        }
        return false;
    }
}
