/*
 * Replacement for org.geotoolkit.geometry.jts, which no registry serves: only what the program calls.
 */
package org.geotoolkit.geometry.jts;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.CoordinateSequenceFilter;
import com.vividsolutions.jts.geom.Geometry;
import org.apache.sis.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

/**
 * JTS geometries with their CRS kept in their user data; reprojection by SIS.
 */
public final class JTS {

    private JTS() {
    }

    public static void setCRS(final Geometry geometry, final CoordinateReferenceSystem crs) {
        geometry.setUserData(crs);
    }

    public static CoordinateReferenceSystem findCoordinateReferenceSystem(final Geometry geometry) {
        return geometry.getUserData() instanceof CoordinateReferenceSystem ? (CoordinateReferenceSystem) geometry.getUserData() : null;
    }

    /**
     * @return A copy of the geometry in the target CRS, or the geometry itself when it has no CRS
     * or already the target one.
     */
    public static Geometry convertToCRS(final Geometry geometry, final CoordinateReferenceSystem target)
            throws FactoryException, TransformException {
        final CoordinateReferenceSystem source = findCoordinateReferenceSystem(geometry);
        if (source == null || target == null || source == target) {
            return geometry;
        }
        final MathTransform mt = CRS.findOperation(source, target, null).getMathTransform();
        final Geometry result = (Geometry) geometry.clone();
        final double[] pt = new double[2];
        final TransformException[] failure = new TransformException[1];
        result.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence seq, int i) {
                pt[0] = seq.getX(i);
                pt[1] = seq.getY(i);
                try {
                    mt.transform(pt, 0, pt, 0, 1);
                } catch (TransformException e) {
                    failure[0] = e;
                }
                seq.setOrdinate(i, 0, pt[0]);
                seq.setOrdinate(i, 1, pt[1]);
            }

            @Override
            public boolean isDone() {
                return failure[0] != null;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        result.geometryChanged();
        result.setUserData(target);
        return result;
    }
}
