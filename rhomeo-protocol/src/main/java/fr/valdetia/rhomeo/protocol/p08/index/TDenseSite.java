/*
 * Descriptor for the very-dense urban percentage over the buffered site, registered by its fully
 * qualified class name and aliased "% tdense site".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(TDenseSite.NAME)
public class TDenseSite extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.TDenseSite";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% tdense site");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sorts ninth of ten, just before TDenseBV; isPrimary keeps the IndexSpi default.
     */
    @Override
    protected int getPriority()
    {
        return 8;
    }

}
