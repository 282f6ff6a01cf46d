/*
 * Spring component that binds the odonata habitat reference table to OdonataHabitatReference rows
 * and gives it a French display label.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Habitats des odonates, read from the reference tables under "../referentiels/odo_habitats".
 */
@Component
public class OdonataHabitatReferenceDescription implements ReferenceDescription<OdonataHabitatReference> {

    @Override
    public Class<OdonataHabitatReference> getReferenceType() {
        return OdonataHabitatReference.class;
    }

    @Override
    public String getName() {
        // The relative path climbs one directory before entering referentiels.
        return "../referentiels/odo_habitats";
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("Habitats des odonates");
    }

    @Override
    public String getRemarks() {
        return null;
    }
}
