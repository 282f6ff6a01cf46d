/*
 * Spring bean, registered under NAME, that creates per-tracking-point percentage indices for the
 * indicator qualified as I05. createIndex wraps a value and a point in
 * AnnualPointRateSedimentaryDynamicsIndex, whose year is read from the point. I05 returns this
 * bean as its annual per-point index provider.
 */
package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.InternationalDescription;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(AnnualPointRateSedimentaryDynamics.NAME)
public class AnnualPointRateSedimentaryDynamics implements IndexSpi<Double, TrackingPoint>,
        InternationalResource, InternationalDescription {

    /**
     * Serves as both the bean name and getName, so renaming it changes how the bean is looked up.
     */
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p05.AnnualPointRateSedimentaryDynamics";

    /**
     * I05 itself autowires this class, so the two reference each other through field injection.
     */
    @Autowired
    @Qualifier("I05")
    private Indicator indicator;

    @Override
    public Unit<Dimensionless> getUnit() {
        return NonSI.PERCENT;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    public Index<Double> createIndex(Double value, TrackingPoint point) {
        return new AnnualPointRateSedimentaryDynamicsIndex(value, this, point);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        // The annual variant shares the alias I05, so the alias alone does not distinguish them;
        // getName does.
        return Collections.singletonList("I05");
    }

    @Override
    public String getRemarks() {
        // There are no remarks, and callers receive null.
        return null;
    }

}
