/*
 * Adapts each OrthopteraStatement into a CustomStatement view that passes through its date,
 * tracking point, remarks and cd_nom, and adds a scientific name. The name is resolved lazily,
 * only when getNom_complet is called, by scanning the last loaded Taxref list for the statement's
 * cd_nom. Results are kept in a cache shared by all views produced by this wrapper instance.
 */
package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.data.ObjectWrapper;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.data.ReferenceManager;
import fr.valdetia.rhomeo.core.data.reference.Taxref;
import fr.valdetia.rhomeo.core.data.reference.TaxrefDescription;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.apache.sis.util.collection.Cache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class P05Wrapper implements ObjectWrapper<OrthopteraStatement, P05Wrapper.CustomStatement> {

    // Cache cd_nom -> name correspondance.
    private final Cache<Integer, String> cache = new Cache<>(100, 0, true);

    /**
     * Injected reference description used to reach the Taxref list through ReferenceManager; it
     * must be set before any name lookup runs.
     */
    @Autowired
    TaxrefDescription refDesciption;

    @Override
    public Class<OrthopteraStatement> getInputType() {
        return OrthopteraStatement.class;
    }

    @Override
    public Class<CustomStatement> getOutputType() {
        return CustomStatement.class;
    }

    @Override
    public CustomStatement apply(OrthopteraStatement t) {
        return new CustomStatement(t);
    }

    /**
     * Each cache miss walks the whole list and keeps the first entry whose cd_nom matches; with no
     * loaded list or no match, the supplier yields null.
     */
    private String getName(int cdNom) {
        try {
            return cache.getOrCreate(cdNom, () -> {
                Optional<List<Taxref>> lastLoaded = ReferenceManager.getOrCreate(refDesciption)
                        .getLastLoaded();

                if (lastLoaded.isPresent()) {
                    List<Taxref> refs = lastLoaded.get();
                    for (Taxref ref : refs) {
                        if (ref.getCd_nom() == cdNom) {
                            return ref.getLb_nom();
                        }
                    }
                }

                return null;
            });
        } catch (Exception ex) {
            RhomeoCore.LOGGER.log(Level.FINE, "Cannot compute name", ex);
            return null;
        }
    }

    public class CustomStatement {

        final OrthopteraStatement wrapped;

        private CustomStatement(OrthopteraStatement input) {
            wrapped = input;
        }

        public LocalDate getDate() {
            return wrapped.getDate();
        }

        public String getTrackingPoint() {
            return wrapped.getTrackingPoint();
        }

        public String getRemarks() {
            return wrapped.getRemarks();
        }

        public int getCd_nom() {
            return wrapped.getCd_nom();
        }

        public String getNom_complet() {
            // Zero or negative cd_nom values are treated as no taxon and return null without
            // touching the cache.
            if (wrapped.getCd_nom() > 0) {
                return P05Wrapper.this.getName(wrapped.getCd_nom());
            }

            return null;
        }
    }

}
