/*
 * Provides I13's site index. I13Process passes it the impacted percentage of the site buffer's
 * area for each year, and createIndex wraps that value, this provider and the year in a
 * DefaultIndex measured in percent.
 */
package fr.valdetia.rhomeo.protocol.p09.index;

import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component(AgriSite.NAME)
public class AgriSite implements IndexSpi<Double, Integer> {

    /**
     * The full class name serves as the bean name, and I13 injects this provider as agriSiteSpi by
     * type.
     */
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p09.index.AgriSite";

    /**
     * Resolved by the bean name "I13", so getIndicator returns the indicator that builds this
     * index's values.
     */
    @Autowired
    @Qualifier("I13")
    private Indicator indicator;

    @Override
    public Unit<?> getUnit() {
        return NonSI.PERCENT;
    }

    @Override
    public Indicator getIndicator() {
        return indicator;
    }

    @Override
    public Index<Double> createIndex(final Double value, final Integer year) {
        return new DefaultIndex(value, this, year);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        // The short label differs from AgriBV's only in its last word.
        return Collections.singleton("I13 agri Site");
    }

    @Override
    public String getRemarks() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isPrimary() {
        // Primary like AgriBV, so both yearly values of the indicator have this flag set.
        return true;
    }
}
