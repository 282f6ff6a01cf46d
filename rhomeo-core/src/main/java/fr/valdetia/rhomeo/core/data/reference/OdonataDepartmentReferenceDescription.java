/*
 * Describes the odonata-per-department reference as a Spring component implementing
 * ReferenceDescription, binding it to OdonataDepartmentReference with a relative-path name, one
 * French display alias and no remarks.
 */
package fr.valdetia.rhomeo.core.data.reference;

import fr.valdetia.rhomeo.api.data.ReferenceDescription;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Reference description for odonata distribution by department.
 */
@Component
public class OdonataDepartmentReferenceDescription implements ReferenceDescription<OdonataDepartmentReference> {

    public static final String ODONATA_DEPARTMENT_DESCRIPTION_NAME = "../referentiels/odo_especes_par_dept";
    
    @Override
    public Class<OdonataDepartmentReference> getReferenceType() {
        return OdonataDepartmentReference.class;
    }

    @Override
    public String getName() {
        return ODONATA_DEPARTMENT_DESCRIPTION_NAME;
    }

    @Override
    public Collection<String> getAlias() {
        // A single-element immutable set holding the display label.
        return Collections.singleton("R\u00e9partition des odonates par d\u00e9partement");
    }

    @Override
    public String getRemarks() {
        // There are no remarks, so callers receive null, not an empty string.
        return null;
    }
}
