/*
 * Spring component that binds the TAXREF reference table, found one directory up under
 * referentiels, to Taxref rows and gives it a French display label.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Référentiel taxonomique TAXREF, read from the reference tables under "../referentiels/taxref".
 */
@Component
public class TaxrefDescription implements ReferenceDescription<Taxref> {

    @Override
    public Class<Taxref> getReferenceType() {
        return Taxref.class;
    }

    @Override
    public String getName() {
        return "../referentiels/taxref";
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("Référentiel taxonomique TAXREF");
    }

    @Override
    public String getRemarks() {
        return null;
    }
}
