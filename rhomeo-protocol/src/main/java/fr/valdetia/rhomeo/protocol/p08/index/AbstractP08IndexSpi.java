/*
 * Base for the ten P08 index descriptors. Every value is a percentage tied to the injected I12
 * indicator. Each index wraps a Double with an Integer entity, which is the year when I12Process
 * builds it.
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.protocol.p08.I12;

import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractP08IndexSpi implements IndexSpi<Double, Integer>{

    @Autowired protected I12 indicator;
    
    @Override
    public Unit<?> getUnit()
    {
        return NonSI.PERCENT;
    }

    @Override
    public Indicator getIndicator()
    {
        return indicator;
    }

    @Override
    public Index<Double> createIndex(final Double value, final Integer entity)
    {
        return new DefaultIndex(value, this, entity);
    }

    protected abstract int getPriority();
    
    @Override
    public int compareTo(IndexSpi o)
    {
        if(o instanceof AbstractP08IndexSpi) {
            // P08 descriptors sort by ascending priority, from 0 to 9, so the subtraction cannot
            // overflow. For example, ArtifSite (0) against ArtifBV (1) gives -1, so ArtifSite
            // sorts first. Any other IndexSpi falls back to the interface default.
            return getPriority() - ((AbstractP08IndexSpi)o).getPriority();
        }
        return IndexSpi.super.compareTo(o);
    }

}
