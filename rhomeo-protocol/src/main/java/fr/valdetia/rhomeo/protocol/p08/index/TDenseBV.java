/*
 * Descriptor for the very-dense urban percentage over the hydrographic zones, registered by its
 * fully qualified class name and aliased "% tdense bv".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(TDenseBV.NAME)
public class TDenseBV extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.TDenseBV";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% tdense bv");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Priority 9 is the highest, so it sorts last; isPrimary keeps the IndexSpi default.
     */
    @Override
    protected int getPriority()
    {
        return 9;
    }

}
