/*
 * Converts a data context to and from a form that holds only names, a date and a map from
 * reference class names to versions, so it can be written as JSON and later matched against the
 * sites and protocols the session currently has. fromDataContext captures the names and values.
 * toDataContext and restoreDataContext look the site up in the SiteRepository bean and the
 * protocol by name among the session's protocols. Only when both are found do they build or reuse
 * a context, and then fill copies the date and references into it. The Jackson annotations send
 * the date and each version through dedicated serializers.
 */
package fr.valdetia.rhomeo.core.util;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import fr.valdetia.rhomeo.api.Version;
import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Reference;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.data.site.SiteRepository;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON form of a {@link DataContext}: the site and protocol by name, the date, and the chosen
 * version of each reference type by class name.
 */
public class SerializableDataContext {

    /**
     * Looked up with SiteRepository.findOne when the context is rebuilt, so it must match the
     * site's current name.
     */
    public String siteName;

    /**
     * Compared with equals against each session protocol's getName; a null value matches no
     * protocol.
     */
    public String protocolName;

    @JsonSerialize(using = ZonedDateTimeSerializer.class)
    @JsonDeserialize(using = ZonedDateTimeDeserializer.class)
    public ZonedDateTime date;

    /**
     * contentUsing applies the version serializers to each map value, not to the map itself; the
     * keys are class names from Class.getName, which fill hands back to Class.forName.
     */
    @JsonSerialize(contentUsing = VersionSerializer.class)
    @JsonDeserialize(contentUsing = VersionDeserializer.class)
    public Map<String, Version> references = new HashMap<>();

    public static SerializableDataContext fromDataContext(final DataContext context) {
        final SerializableDataContext result = new SerializableDataContext();
        result.siteName = context.getSite().getName();
        result.protocolName = context.getProtocol().getName();
        result.date = context.getDate();
        // Class.getName gives the binary name, for example with a '$' for a nested class, which is
        // the form Class.forName in fill expects.
        context.getReferences().forEach((type, version) -> result.references.put(type.getName(), version));
        return result;
    }

    private Site findSite(final Session session) {
        // Callers treat a null result as an unknown site and give up before building anything.
        return session.getBean(SiteRepository.class).findOne(siteName);
    }

    private Protocol findProtocol(final Session session) {
        // Linear search in the session's order; the first protocol with an equal name wins, and
        // null means none matched.
        for (Protocol p : session.getProtocols()) {
            if (p.getName().equals(protocolName)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Copies the date and references into the given context. Unknown reference classes are
     * skipped.
     */
    private void fill(final DataContext context) {
        // A missing date keeps whatever date the target context already has instead of clearing
        // it.
        if (date != null) {
            context.setDate(date);
        }
        for (Map.Entry<String, Version> entry : references.entrySet()) {
            try {
                // The single-argument Class.forName also initializes the class it loads; an entry
                // already in the map for the same class is replaced.
                context.getReferences().put((Class<Reference>) Class.forName(entry.getKey()), entry.getValue());
            } catch (ClassNotFoundException e) {
                // The reference type no longer exists: its choice is dropped.
            }
        }
    }

    /**
     * @return A new data context, or null when the site or the protocol is unknown.
     */
    public DataContext toDataContext(final Session session) {
        final Site site = findSite(session);
        final Protocol protocol = findProtocol(session);
        // Both lookups run before the check, so the result is null whenever either one fails.
        if (site == null || protocol == null) {
            return null;
        }
        // The new context keeps its own date unless fill finds a stored one.
        final DataContext context = new DataContext(site, protocol);
        fill(context);
        return context;
    }

    /**
     * Starts an edition of the site and protocol in the session, then gives back the date and
     * references.
     *
     * @return false when the site or the protocol is unknown.
     */
    public boolean restoreDataContext(final Session session) {
        final Site site = findSite(session);
        final Protocol protocol = findProtocol(session);
        if (site == null || protocol == null) {
            return false;
        }
        // The edition must start first: fill then writes into the context the session holds after
        // startEdition, as returned by getDataContext.
        session.startEdition(site, protocol);
        fill(session.getDataContext());
        return true;
    }
}
