/*
 * Orthoptera-based environment humidity indicator. It supplies AbstractP05Indicator with the
 * hs_val reference column, its annual and per-point index providers, and the zone codes that
 * enable its processing.
 */
package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReference;
import fr.valdetia.rhomeo.core.list.HumidZoneType;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(I09.NAME)
public class I09 extends AbstractP05Indicator {

    public static final String NAME = "I09";
    public static final String REMARKS = "Humidité du milieu - orthoptères";

    @Autowired
    private AnnualRateEnvironmentHumidity annualIndexSpi;

    @Autowired
    private AnnualPointRateEnvironmentHumidity annualPointIndexSpi;

    /**
     * Construit une nouvelle instance.
     */
    public I09() {
        super(NAME, REMARKS);
    }

    @Override
    public String getDefaultIndex() {
        return AnnualRateEnvironmentHumidity.NAME;
    }

    @Override
    protected int getIndicatorValue(OrthopteraIndicatorReference ioir) {
        // Picks the hs_val column of each orthoptera reference as this indicator's value.
        return ioir.getHs_val();
    }

    @Override
    public Set<String> getZoneTypeCodes() {
        Set<String> result = new HashSet<>();
        for (HumidZoneType type : HumidZoneType.values()) {
            // Every zone type except BAIES_ESTUAIRES is kept. A MARAIS_LAGUNES site therefore runs
            // both I05 and I09, while a BAIES_ESTUAIRES site runs only I05.
            if (!type.equals(HumidZoneType.BAIES_ESTUAIRES)) {
                result.add(type.getCode());
            }
        }
        return result;
    }

    @Override
    protected IndexSpi getAnnualIndexSpi() {
        return annualIndexSpi;
    }

    @Override
    protected IndexSpi getAnnualPointIndexSpi() {
        return annualPointIndexSpi;
    }

}
