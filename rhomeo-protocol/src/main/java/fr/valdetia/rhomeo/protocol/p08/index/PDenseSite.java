/*
 * Descriptor for the periurban percentage over the buffered site, registered by its fully
 * qualified class name and aliased "% pdense site".
 */
package fr.valdetia.rhomeo.protocol.p08.index;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component(PDenseSite.NAME)
public class PDenseSite extends AbstractP08IndexSpi{
    
    public static final String NAME = "fr.valdetia.rhomeo.protocol.p08.index.PDenseSite";

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public Collection<String> getAlias()
    {
        return Collections.singleton("% pdense site");
    }

    @Override
    public String getRemarks()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sorts fifth of ten, just before PDenseBV; isPrimary keeps the IndexSpi default.
     */
    @Override
    protected int getPriority()
    {
        return 4;
    }

}
