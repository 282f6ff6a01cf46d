/*
 * Replacement for org.geotoolkit.feature.xml, which no registry serves: only what the program calls.
 */
package org.geotoolkit.feature.xml;

import java.io.InputStream;
import java.util.Map;
import javax.xml.stream.XMLStreamException;
import org.geotoolkit.data.FeatureReader;

/**
 * Reads features from XML.
 */
public interface XmlFeatureReader {

    /**
     * @return The reading options.
     */
    Map<String, Object> getProperties();

    /**
     * @return A reader giving the features as the stream is read.
     */
    FeatureReader readAsStream(InputStream stream) throws XMLStreamException;
}
