/*
 * Replacement for org.geotoolkit.data.shapefile, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.shapefile;

import java.net.URI;
import org.apache.sis.parameter.ParameterBuilder;
import org.apache.sis.parameter.Parameters;
import org.apache.sis.storage.DataStoreException;
import org.opengis.parameter.ParameterDescriptor;
import org.opengis.parameter.ParameterDescriptorGroup;
import org.opengis.parameter.ParameterValueGroup;

/**
 * Opens or creates a shapefile store from its path and namespace parameters.
 */
public class ShapefileFeatureStoreFactory {

    public static final ParameterDescriptor<URI> PATH = new ParameterBuilder().addName("path").setRequired(true).create(URI.class, null);

    public static final ParameterDescriptor<String> NAMESPACE = new ParameterBuilder().addName("namespace").setRequired(false).create(String.class, null);

    public static final ParameterDescriptorGroup PARAMETERS_DESCRIPTOR = new ParameterBuilder().addName("ShapefileParameters").createGroup(PATH, NAMESPACE);

    public ShapefileFeatureStore open(final ParameterValueGroup params) throws DataStoreException {
        final Parameters p = Parameters.castOrWrap(params);
        return new ShapefileFeatureStore(p.getValue(PATH), p.getValue(NAMESPACE));
    }

    /**
     * The files are written when the store is given its feature type.
     */
    public ShapefileFeatureStore create(final ParameterValueGroup params) throws DataStoreException {
        return open(params);
    }
}
