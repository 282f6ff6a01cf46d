/*
 * Descriptor for the total urban percentage (classes 4, 5 and 6 together) over the buffered site,
 * aliased "% urba site".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(UrbaSite.NAME)
public class UrbaSite extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.UrbaSite";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% urba site");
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
     * Sorts third of ten, after both artif descriptors.
     */
    @Override
    protected int getPriority()
    {
        return 2;
    }

}
