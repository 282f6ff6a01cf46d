/*
 * Stand-in for the geotoolkit map widget (a renderer): it draws the outlines of the layers'
 * geometries, framed on the visible area, and nothing more.
 */
package org.geotoolkit.gui.javafx.render2d;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import java.awt.geom.NoninvertibleTransformException;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.gui.javafx.render2d.navigation.FXPanHandler;
import org.geotoolkit.map.FeatureMapLayer;
import org.geotoolkit.map.MapContext;
import org.geotoolkit.map.MapLayer;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

public class FXMap extends BorderPane {

    private final Container container = new Container();
    private final MapCanvas canvas = new MapCanvas();
    private final Canvas drawing = new Canvas();

    /**
     * The asynchronous flag is ignored: repaint always draws at once on the calling thread, unlike
     * geotoolkit's map, which can render in the background.
     */
    public FXMap(final boolean asynchronous) {
        final Pane holder = new Pane(drawing);
        drawing.widthProperty().bind(holder.widthProperty());
        drawing.heightProperty().bind(holder.heightProperty());
        drawing.widthProperty().addListener(o -> repaint());
        drawing.heightProperty().addListener(o -> repaint());
        setCenter(holder);
        setPrefSize(600, 400);
    }

    /**
     * Empty: the decoration is dropped, unlike geotoolkit's map, which draws it over the map.
     */
    public void addDecoration(final FXScaleBarDecoration decoration) {
    }

    /**
     * Empty: the handler is never installed, unlike geotoolkit's map, where it receives the mouse
     * events.
     */
    public void setHandler(final FXPanHandler handler) {
    }

    public Container getContainer() {
        return container;
    }

    public MapCanvas getCanvas() {
        return canvas;
    }

    private void repaint() {
        final GraphicsContext g = drawing.getGraphicsContext2D();
        g.clearRect(0, 0, drawing.getWidth(), drawing.getHeight());
        final Envelope area = canvas.area;
        if (container.context == null || area == null || area.getSpan(0) <= 0 || area.getSpan(1) <= 0) {
            return;
        }
        final double scale = Math.min(drawing.getWidth() / area.getSpan(0), drawing.getHeight() / area.getSpan(1));
        g.setStroke(Color.DARKBLUE);
        for (MapLayer layer : container.context.layers()) {
            if (!(layer instanceof FeatureMapLayer) || !layer.isVisible()) {
                continue;
            }
            g.setLineWidth(((FeatureMapLayer) layer).getStyle() == null ? 2 : 0.5);
            for (Feature f : ((FeatureMapLayer) layer).getCollection()) {
                final Object v = f.getDefaultGeometryProperty() == null ? null : f.getDefaultGeometryProperty().getValue();
                if (v instanceof Geometry) {
                    final Geometry geom = (Geometry) v;
                    for (int i = 0; i < geom.getNumGeometries(); i++) {
                        final Geometry part = geom.getGeometryN(i);
                        final Geometry ring = part instanceof com.vividsolutions.jts.geom.Polygon ? ((com.vividsolutions.jts.geom.Polygon) part).getExteriorRing() : part;
                        final Coordinate[] cs = ring.getCoordinates();
                        final double[] xs = new double[cs.length], ys = new double[cs.length];
                        for (int k = 0; k < cs.length; k++) {
                            xs[k] = (cs[k].x - area.getMinimum(0)) * scale;
                            ys[k] = drawing.getHeight() - (cs[k].y - area.getMinimum(1)) * scale;
                        }
                        g.strokePolyline(xs, ys, cs.length);
                    }
                }
            }
        }
    }

    /**
     * Holds the map context.
     */
    public class Container {

        private MapContext context;

        public void setContext(final MapContext context) {
            this.context = context;
            repaint();
        }
    }

    /**
     * The CRS and area shown.
     */
    public class MapCanvas {

        private CoordinateReferenceSystem crs;
        private Envelope area;

        /**
         * The CRS is stored but never read: repaint draws geometries in their own coordinates,
         * unlike geotoolkit's canvas, which reprojects them into this CRS.
         */
        public void setObjectiveCRS(final CoordinateReferenceSystem crs) throws TransformException {
            this.crs = crs;
        }

        public void setVisibleArea(final Envelope area) throws NoninvertibleTransformException, TransformException {
            this.area = area;
            repaint();
        }
    }
}
