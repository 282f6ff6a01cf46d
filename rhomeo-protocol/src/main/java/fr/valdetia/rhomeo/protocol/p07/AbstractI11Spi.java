/*
 * Shared base for the I11 index providers: each one reports the injected I11 indicator, a
 * dimensionless unit and no remarks, and wraps a value and a year in a DefaultIndex.
 */
package fr.valdetia.rhomeo.protocol.p07;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractI11Spi implements IndexSpi<Double, Integer> {

    @Autowired
    I11 i11;

    @Override
    public Unit<?> getUnit() {
        return Unit.ONE;
    }

    @Override
    public Indicator getIndicator() {
        return i11;
    }

    @Override
    public Index<Double> createIndex(Double value, Integer e) {
        return (Index) new DefaultIndex(value, this, e);
    }

    @Override
    public String getRemarks() {
        return "";
    }

    protected abstract int getPriority();

    @Override
    public int compareTo(IndexSpi o) {
        // Among I11 providers the order follows getPriority, lower first; any other provider falls
        // back to the interface's default ordering.
        if (o instanceof AbstractI11Spi) {
            return getPriority() - ((AbstractI11Spi) o).getPriority();
        }
        return IndexSpi.super.compareTo(o);
    }
}
