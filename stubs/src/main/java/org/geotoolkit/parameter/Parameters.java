/*
 * Replacement for org.geotoolkit.parameter, which no registry serves: only what the program calls.
 */
package org.geotoolkit.parameter;

import org.opengis.parameter.ParameterDescriptor;
import org.opengis.parameter.ParameterValue;
import org.opengis.parameter.ParameterValueGroup;

/**
 * Parameter helpers, handed on to SIS.
 */
public final class Parameters {

    private Parameters() {
    }

    public static <T> ParameterValue<T> getOrCreate(final ParameterDescriptor<T> descriptor, final ParameterValueGroup group) {
        return org.apache.sis.parameter.Parameters.castOrWrap(group).getOrCreate(descriptor);
    }
}
