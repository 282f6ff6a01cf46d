/*
 * Holds a protocol's fixed name, remarks, statement data type and reference types, and its only
 * alias is the name. Whether a site suits the protocol is decided from the Indicator list that
 * Spring injects. A site is compatible when an indicator bound to this exact protocol instance
 * lists the site's zone type. Protocols sort by name.
 */
package fr.valdetia.rhomeo.api.data;

import fr.valdetia.rhomeo.api.process.Indicator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for protocol implementations.
 *
 */
public abstract class AbstractProtocol implements Protocol {

    private final String name;
    private final String remarks;

    protected final Class<? extends Statement> dataType;
    protected final Set<ReferenceDescription> referenceTypes;
    @Autowired
    protected List<Indicator> indicators;

    public AbstractProtocol(String name, String remarks, Class<? extends Statement> dataType, ReferenceDescription... referenceTypes) {
        // The set is created even when no reference types are given, so getReferenceTypes never
        // returns null, and duplicates collapse according to ReferenceDescription equality.
        this.referenceTypes = new HashSet<>();
        this.name = name;
        this.remarks = remarks;
        this.dataType = dataType;
        if (referenceTypes != null && referenceTypes.length > 0) {
            for (ReferenceDescription referenceType : referenceTypes) {
                // Null references are silently ignored.
                if (referenceType != null) {
                    this.referenceTypes.add(referenceType);
                }
            }
        }
    }

    @Override
    public Class<? extends Statement> getDataType() {
        return dataType;
    }

    @Override
    public Set<ReferenceDescription> getReferenceTypes() {
        return referenceTypes;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton(name);
    }

    @Override
    public String getRemarks() {
        return remarks;

    }

    @Override
    public boolean isCompatible(Site site) {
        if (site == null) {
            return false;
        }
        // The indicators field is filled by autowiring after construction, so this check must not
        // run before injection is complete.
        for(Indicator indicator: indicators) {
            // Identity comparison: the indicator must hold this very instance, not merely an equal
            // protocol.
            if (indicator.getProtocol() == this && indicator.getZoneTypeCodes() != null
                    && indicator.getZoneTypeCodes().contains(site.getZoneType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Protocol p) {
        return getName().compareTo(p.getName());
    }

    @Override
    public String toString() {
        return "AbstractProtocol{" + "name=" + name + ", remarks=" + remarks + '}';
    }


}
