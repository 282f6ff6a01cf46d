/*
 * Descriptor for the dense-urban percentage over the buffered site, registered by its fully
 * qualified class name and aliased "% dense site".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(DenseSite.NAME)
public class DenseSite extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.DenseSite";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% dense site");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sorts seventh of ten, just before DenseBV; isPrimary keeps the IndexSpi default.
     */
    @Override
    protected int getPriority()
    {
        return 6;
    }

}
