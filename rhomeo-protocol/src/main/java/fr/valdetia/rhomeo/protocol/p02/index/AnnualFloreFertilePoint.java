/*
 * Declares, as a Spring component named NAME, the per tracking point form of the "Indice
 * floristique de fertilité du sol" index. It shares the I06 indicator, alias and remarks of the
 * yearly form, but keys each value to a TrackingPoint and builds AnnualFloreFertilePointIndex
 * objects. It also implements InternationalResource and InternationalDescription, which add no
 * methods here.
 */
package fr.valdetia.rhomeo.protocol.p02.index;

import fr.valdetia.rhomeo.api.InternationalDescription;
import fr.valdetia.rhomeo.api.InternationalResource;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(AnnualFloreFertilePoint.NAME)
public class AnnualFloreFertilePoint implements IndexSpi<Double,TrackingPoint>, InternationalResource, InternationalDescription {
    
    /**
     * Serves both as the component name and the value returned by getName, so the two stay in
     * step.
     */
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p02.AnnualFloreFertilePoint";
    
    @Autowired
    @Qualifier("I06")
    private Indicator indicator;
    
    @Override
    public Unit<?> getUnit() {
        // Unit.ONE marks the index value as dimensionless.
        return Unit.ONE;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    public AnnualFloreFertilePointIndex createIndex(Double value, TrackingPoint entity) {
        return new AnnualFloreFertilePointIndex(value, this, entity);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        // Same alias as the yearly index, so both forms are found under I06.
        return Collections.singleton("I06");
    }

    @Override
    public String getRemarks() {
        return "Indice floristique de fertilité du sol";
    }
    
}
