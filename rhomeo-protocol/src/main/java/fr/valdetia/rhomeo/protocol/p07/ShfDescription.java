/*
 * Registers the amphibian stenotopy table as a Spring-managed reference description whose rows are
 * read as ShfReference objects. StenoProcess looks up the table version stored under ShfReference
 * in the data context and loads that version's rows through ReferenceManager, so the reference
 * type returned here must stay ShfReference.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Sténotopie des espèces d'amphibiens (SB et SR).
 *
 */
@Component
public class ShfDescription implements ReferenceDescription<ShfReference> {

    @Override
    public Class<ShfReference> getReferenceType() {
        return ShfReference.class;
    }

    @Override
    public String getName() {
        // Name under which this reference list is resolved, given as a relative path.
        return "../referentiels/amp_stenotopie";
    }

    @Override
    public Collection<String> getAlias() {
        // Single display label for this reference.
        return Collections.singleton("Sténotopie des amphibiens");
    }

    @Override
    public String getRemarks() {
        return "";
    }

}
