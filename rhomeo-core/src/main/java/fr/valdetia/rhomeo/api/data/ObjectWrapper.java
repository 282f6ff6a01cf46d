package fr.valdetia.rhomeo.api.data;

import java.util.function.Function;

/**
 * Describe a wrapper class, which convert a specific type of object into another one.
 * @param <I> The input type.
 * @param <O> The output type.
 */
public interface ObjectWrapper<I, O> extends Function<I, O> {
    
    /**
     * Class of values accepted by apply.
     */
    public Class<I> getInputType();
    
    /**
     * Class of values produced by apply.
     */
    public Class<O> getOutputType();
}
