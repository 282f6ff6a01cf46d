/*
 * Descriptor for the artificial-land percentage over the buffered site, registered by its fully
 * qualified class name and aliased "I12 artif site".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(ArtifSite.NAME)
public class ArtifSite extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.ArtifSite";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("I12 artif site");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Marked primary.
     */
    @Override
    public boolean isPrimary()
    {
        return true;
    }

    /**
     * Priority 0, so it comes first among all P08 descriptors.
     */
    @Override
    protected int getPriority()
    {
        return 0;
    }

}
