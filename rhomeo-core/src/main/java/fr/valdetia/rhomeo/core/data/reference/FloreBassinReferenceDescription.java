/*
 * Spring component that binds the basin flora reference table to FloreBassinReference rows and
 * gives that table a French display label.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Valeurs indicatrices de la flore du bassin, read from the reference tables under "../referentiels/flore_bassin".
 */
@Component
public class FloreBassinReferenceDescription implements ReferenceDescription<FloreBassinReference> {

    @Override
    public Class<FloreBassinReference> getReferenceType() {
        return FloreBassinReference.class;
    }

    @Override
    public String getName() {
        // The path is relative and climbs one directory before entering referentiels.
        return "../referentiels/flore_bassin";
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("Valeurs indicatrices de la flore du bassin");
    }

    @Override
    public String getRemarks() {
        return null;
    }
}
