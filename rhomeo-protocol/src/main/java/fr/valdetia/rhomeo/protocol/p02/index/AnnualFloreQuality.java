/*
 * Declares, as a Spring component named NAME, the yearly index described as "Indice de qualité
 * floristique". It is tied to the indicator bean qualified I08, has no unit, and wraps a value and
 * a year into a DefaultIndex.
 */
package fr.valdetia.rhomeo.protocol.p02.index;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(AnnualFloreQuality.NAME)
public class AnnualFloreQuality implements IndexSpi<Double,Integer>{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p02.AnnualFloreQuality";
    
    /**
     * The indicator bean qualified I08 is injected here; getAlias reports the same code.
     */
    @Autowired
    @Qualifier("I08")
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
    public Index<Double> createIndex(Double value, Integer year) {
        return new DefaultIndex<>(value, this, year);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("I08");
    }

    @Override
    public String getRemarks() {
        return "Indice de qualité floristique";
    }
}
