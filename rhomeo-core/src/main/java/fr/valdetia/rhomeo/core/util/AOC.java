package fr.valdetia.rhomeo.core.util;

import java.util.Collections;
import java.util.Set;

import org.apache.sis.math.FunctionProperty;
import org.apache.sis.util.ObjectConverter;

/**
 * AOC: Abstract Object Converter<br>
 *      Truncated ObjectConverter abstract class based on org.apache.sis.util.ObjectConverter<br>
 *      Expose input and output types within getters. (getSourceClass/getTargetClass)
 * 
 * @param <I> Represent input type converter
 * @param <O> Represent output type converter
 */
public abstract class AOC<I, O> implements ObjectConverter<I, O> {

    private final Class inputType;
    private final Class outputType;

    public AOC(Class inputType, Class outputType) {
        this.inputType = inputType;
        this.outputType = outputType;
    }

    @Override
    public Set<FunctionProperty> properties() {
        // Declares no function properties; the shared empty set is immutable, so callers cannot
        // add to it.
        return Collections.EMPTY_SET;
    }

    @Override
    public Class<I> getSourceClass() {
        // Unchecked: the constructor never verifies that the stored class matches I, so a mismatch
        // surfaces only where callers use it.
        return this.inputType;
    }

    @Override
    public Class<O> getTargetClass() {
        return this.outputType;
    }

}
