/*
 * Orthoptera-based sedimentary dynamics indicator. It supplies AbstractP05Indicator with the
 * reference value it reads, its annual and per-point index providers, and the humid-zone codes it
 * applies to. The base createProcesses creates a Processor only when the working site's zone type
 * code is in getZoneTypeCodes, and otherwise returns an empty set.
 */
package fr.valdetia.rhomeo.protocol.p05;

import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.core.data.reference.OrthopteraIndicatorReference;
import fr.valdetia.rhomeo.core.list.HumidZoneType;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(I05.NAME)
public class I05 extends AbstractP05Indicator {

    public static final String NAME = "I05";
    public static final String REMARKS = "Dynamique sédimentaire - orthoptères";

    @Autowired
    private AnnualRateSedimentaryDynamics annualIndexSpi;

    @Autowired
    private AnnualPointRateSedimentaryDynamics annualPointIndexSpi;

    /**
     * Construit une nouvelle instance.
     */
    public I05() {
        super(NAME, REMARKS);
    }

    /**
     * Picks the dm_val column of each orthoptera reference as this indicator's value.
     */
    @Override
    protected int getIndicatorValue(OrthopteraIndicatorReference ioir) {
        return ioir.getDm_val();
    }

    /**
     * The yearly provider is the default rather than the per-point one.
     */
    @Override
    public String getDefaultIndex() {
        return AnnualRateSedimentaryDynamics.NAME;
    }

    @Override
    public Set<String> getZoneTypeCodes() {
        Set<String> result = new HashSet<>();
        // Keeps exactly three zone types: BAIES_ESTUAIRES, MARAIS_LAGUNES and BORDURES_COURS_EAU.
        // Each call builds a new set.
        for (HumidZoneType type : HumidZoneType.values()) {
            if (type.equals(HumidZoneType.BAIES_ESTUAIRES) || type.equals(HumidZoneType.MARAIS_LAGUNES)
                    || type.equals(HumidZoneType.BORDURES_COURS_EAU)) {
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
