/*
 * Descriptor for the dense-urban percentage over the hydrographic zones, registered by its fully
 * qualified class name and aliased "% dense bv".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(DenseBV.NAME)
public class DenseBV extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.DenseBV";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% dense bv");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sorts eighth of ten, right after DenseSite; isPrimary keeps the IndexSpi default.
     */
    @Override
    protected int getPriority()
    {
        return 7;
    }

}
