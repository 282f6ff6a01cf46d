/*
 * JavaFX background task producing a set of indices; concrete subclasses implement call() and read
 * their inputs from the shared context.
 */
package fr.valdetia.rhomeo.api.process;

import java.util.Set;

import javafx.concurrent.Task;

/**
 * A task computing indices of an indicator from a processing context.
 */
public abstract class Process extends Task<Set> {

    protected final ProcessContext ctx;

    protected Process(final ProcessContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @return The indicator whose indices are computed.
     */
    public abstract Indicator getIndicator();
}
