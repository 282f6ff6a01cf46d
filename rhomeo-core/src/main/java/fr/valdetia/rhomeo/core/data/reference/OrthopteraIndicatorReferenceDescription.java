/*
 * Spring component that binds the orthoptera indicator reference table to
 * OrthopteraIndicatorReference rows and gives it a French display label.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Valeurs indicatrices des orthoptères, read from the reference tables under "../referentiels/ortho_indicateurs".
 */
@Component
public class OrthopteraIndicatorReferenceDescription implements ReferenceDescription<OrthopteraIndicatorReference> {

    @Override
    public Class<OrthopteraIndicatorReference> getReferenceType() {
        return OrthopteraIndicatorReference.class;
    }

    @Override
    public String getName() {
        // The relative location climbs one directory before entering referentiels; no remarks are
        // given for this table.
        return "../referentiels/ortho_indicateurs";
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("Valeurs indicatrices des orthoptères");
    }

    @Override
    public String getRemarks() {
        return null;
    }
}
