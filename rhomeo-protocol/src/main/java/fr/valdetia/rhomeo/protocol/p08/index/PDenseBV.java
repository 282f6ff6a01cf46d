/*
 * Descriptor for the periurban percentage over the hydrographic zones, registered by its fully
 * qualified class name and aliased "% pdense bv".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(PDenseBV.NAME)
public class PDenseBV extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.PDenseBV";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% pdense bv");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sorts sixth of ten, right after PDenseSite; isPrimary keeps the IndexSpi default.
     */
    @Override
    protected int getPriority()
    {
        return 5;
    }

}
