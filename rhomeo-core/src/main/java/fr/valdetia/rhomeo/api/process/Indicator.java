package fr.valdetia.rhomeo.api.process;

import fr.valdetia.rhomeo.api.IdentifiedObject;
import fr.valdetia.rhomeo.api.data.Protocol;

import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * An ecological indicator computed from the statements of a protocol. Its Spring bean is named
 * after {@link #getName()}.
 */
public interface Indicator extends IdentifiedObject, Comparable<Indicator> {

    /**
     * @return The protocol whose statements feed the indicator.
     */
    @NotNull
    Protocol getProtocol();

    /**
     * @return The codes of the humid zone types the indicator fits, never null.
     */
    @NotNull
    Set<String> getZoneTypeCodes();

    /**
     * @param context The data and choices of the processing.
     * @return The processes computing the indicator's indices.
     */
    Set<Process> createProcesses(ProcessContext context);

    /**
     * @return The name of the primary index.
     */
    String getDefaultIndex();
}
