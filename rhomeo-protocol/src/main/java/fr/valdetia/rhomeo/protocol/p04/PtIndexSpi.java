/*
 * Spring-registered index provider that turns a PT value into a tracking-point index tied to the
 * injected I07 indicator, using the dimensionless unit ONE.
 */
package fr.valdetia.rhomeo.protocol.p04;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultTrackingPointIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PtIndexSpi implements IndexSpi<Double, TrackingPoint> {

    /**
     * Référence vers l'indicateur.
     */
    @Autowired
    private I07 i07;

    public PtIndexSpi() {
    }

    /**
     * ONE marks the value as a plain number. The remarks give the physical unit, g/kg of dry soil.
     */
    @Override
    public Unit<?> getUnit() {
        return Unit.ONE;
    }

    @Override
    public Indicator getIndicator() {
        return i07;
    }

    @Override
    public Index<Double> createIndex(Double value, TrackingPoint entity) {
        return new DefaultTrackingPointIndex(value, entity, this);
    }

    /**
     * The value comes from getPt, autoboxed to Double. The tracking point is built from the
     * statement's habitat and year, so statements sharing habitat and year map to the same point.
     */
    public Index<Double> createIndex(P04Statement input) {
        return createIndex(input.getPt(), new TrackingPoint(
                input.getHabitat(), input.getYear()));
    }

    @Override
    public String getName() {
        return "PT";
    }

    @Override
    public Collection<String> getAlias() {
        // This single alias ties the short name PT to its indicator.
        return Collections.singleton("I07 - PT");
    }

    @Override
    public String getRemarks() {
        return "Quantité de phosphore total (PT en g/kg de sol sec)";
    }

}
