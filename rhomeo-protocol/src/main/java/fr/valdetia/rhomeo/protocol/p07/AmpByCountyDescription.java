/*
 * Describes the per-county amphibian species reference: it ties the reference name and display
 * alias to AmpSpeciesByCounty rows, and I2paProcess hands it to ReferenceManager to load those
 * rows for a given version.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Liste des espèces connues par département.
 *
 */
@Component
public class AmpByCountyDescription implements ReferenceDescription<AmpSpeciesByCounty> {

    @Override
    public Class<AmpSpeciesByCounty> getReferenceType() {
        return AmpSpeciesByCounty.class;
    }

    @Override
    public String getName() {
        return "../referentiels/amp_especes_par_dept";
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("Liste de référence amphibiens régionalisée.");
    }

    @Override
    public String getRemarks() {
        return "";
    }

}
