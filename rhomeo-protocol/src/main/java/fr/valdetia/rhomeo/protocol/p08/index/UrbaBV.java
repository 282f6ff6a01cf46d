/*
 * Descriptor for the total urban percentage (classes 4, 5 and 6 together) over the hydrographic
 * zones, aliased "% urba bv".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(UrbaBV.NAME)
public class UrbaBV extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.UrbaBV";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% urba bv");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Marked primary, unlike the three per-class descriptors.
     */
    @Override
    public boolean isPrimary()
    {
        return true;
    }

    /**
     * Sorts fourth of ten, right after UrbaSite.
     */
    @Override
    protected int getPriority()
    {
        return 3;
    }

}
