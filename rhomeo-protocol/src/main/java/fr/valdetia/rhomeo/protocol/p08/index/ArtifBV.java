/*
 * Descriptor for the artificial-land percentage over the hydrographic zones, registered and named
 * by its fully qualified class name and aliased "I12 artif bv".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(ArtifBV.NAME)
public class ArtifBV extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.ArtifBV";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("I12 artif bv");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Marked primary, as are the other artif and urba descriptors.
     */
    @Override
    public boolean isPrimary()
    {
        return true;
    }

    /**
     * Sorts second, right after ArtifSite.
     */
    @Override
    protected int getPriority()
    {
        return 1;
    }

}
