/*
 * Turns each OdonataStatement into a CustomStatement, a read-only view that forwards every field
 * of the wrapped statement. The view adds a Nom_complet property, the Taxref lb_nom of the species
 * code. That name is looked up in the most recently loaded Taxref list and cached per code in a
 * cache shared by all views from one wrapper. getInputType and getOutputType report the two
 * classes the conversion works between.
 */
package fr.valdetia.rhomeo.protocol.p06;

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
public class P06Wrapper implements ObjectWrapper<OdonataStatement, P06Wrapper.CustomStatement> {

    /**
     * Maps cd_nom codes to lb_nom names, so the Taxref list is scanned once per cached code
     * instead of once per row.
     */
    private final Cache<Integer, String> cache = new Cache<>(100, 0, true);
    
    @Autowired
    TaxrefDescription refDesciption;

    public Class<OdonataStatement> getInputType() {
        return OdonataStatement.class;
    }

    public Class<CustomStatement> getOutputType() {
        return CustomStatement.class;
    }

    @Override
    public CustomStatement apply(OdonataStatement t) {
        return new CustomStatement(t);
    }
    
    private String getName(int cdNom) {
        try {
            // Scans the last loaded Taxref list in order and returns the name of the first entry
            // with the same cd_nom. It returns null when no list has been loaded or no entry
            // matches.
            return cache.getOrCreate(cdNom, () -> {
                Optional<List<Taxref>> lastLoaded = ReferenceManager.getOrCreate(refDesciption).getLastLoaded();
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
            // Any failure during the lookup is logged at FINE and turned into a null name, so one
            // row cannot stop the conversion of the others.
            RhomeoCore.LOGGER.log(Level.FINE, "Cannot compute name", ex);
            return null;
        }
    }

    /**
     * Declared as an inner class so each view can reach getName and therefore the enclosing
     * wrapper's cache. The private constructor limits creation to apply.
     */
    public class CustomStatement {

        final OdonataStatement wrapped;

        private CustomStatement(OdonataStatement input) {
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

        public String getHabitat() {
            return wrapped.getHabitat();
        }

        public int getCd_nom() {
            return wrapped.getCd_nom();
        }
        
        public int getBehavior() {
            return wrapped.getBehavior();
        }
        
        public String getNom_complet() {
            // Codes of 0 or less skip the lookup and give null; 0 is what an unset species code
            // reads as.
            if (wrapped.getCd_nom() > 0) {
                return getName(wrapped.getCd_nom());
            }
            return null;
        }
        public String getObservation() {
            return wrapped.getObservation();
        }
        
          public String getOrganisme() {
            return wrapped.getOrganisme();
        }
        public String getCoordx() {
            return wrapped.getCoordx();
        }
        
        public String getCoordy() {
            return wrapped.getCoordy();
        }
        
        public String getCoordx2() {
            return wrapped.getCoordx2();
        }
        
        public String getCoordy2() {
            return wrapped.getCoordy2();
        }
    }

}
