/*
 * Replacement for org.geotoolkit.data.shapefile, which no registry serves: only what the program calls.
 */
package org.geotoolkit.data.shapefile;

import com.esri.core.geometry.OperatorExportToESRIShape;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorImportFromESRIShape;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.sis.io.wkt.Convention;
import org.apache.sis.io.wkt.WKTFormat;
import org.apache.sis.referencing.CRS;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.util.iso.Names;
import org.geotoolkit.data.FeatureReader;
import org.geotoolkit.data.FeatureStoreRuntimeException;
import org.geotoolkit.data.FeatureWriter;
import org.geotoolkit.data.ListFeatureCollection;
import org.geotoolkit.data.query.Query;
import org.geotoolkit.data.session.Session;
import org.geotoolkit.feature.DefaultFeature;
import org.geotoolkit.feature.Feature;
import org.geotoolkit.feature.FeatureTypeBuilder;
import org.geotoolkit.feature.type.FeatureType;
import org.geotoolkit.feature.type.PropertyDescriptor;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.GenericName;

/**
 * A store of one feature type in a shapefile (.shp, .shx, .dbf, .prj, .cpg). Features are read
 * into memory when the store opens, and every change rewrites the files.
 */
public class ShapefileFeatureStore implements AutoCloseable {

    private static final GeometryFactory GF = new GeometryFactory();

    private final Path shp;
    private GenericName name;
    private FeatureType type;
    private final List<Feature> features = new ArrayList<>();

    public ShapefileFeatureStore(final URI uri) throws DataStoreException {
        this(uri, null);
    }

    /**
     * The namespace argument is ignored in this stub, and read() names the type with a local name
     * built only from the file's base name. Geotoolkit's store puts the type name in the given
     * namespace.
     */
    public ShapefileFeatureStore(final URI uri, final String namespace) throws DataStoreException {
        shp = Paths.get(uri);
        if (Files.exists(shp)) {
            try {
                read();
            } catch (Exception e) {
                throw new DataStoreException("Cannot read shapefile " + shp, e);
            }
        }
    }

    private Path sibling(final String ext) {
        final String file = shp.getFileName().toString();
        return shp.resolveSibling(file.substring(0, file.length() - 4) + ext);
    }

    public GenericName getName() {
        return name;
    }

    public Set<GenericName> getNames() {
        return name == null ? Collections.emptySet() : Collections.singleton(name);
    }

    public FeatureType getFeatureType() {
        return type;
    }

    /**
     * Gives the store its type, and writes new empty files.
     */
    public synchronized void createFeatureType(final GenericName typeName, final FeatureType featureType) throws DataStoreException {
        name = typeName;
        type = featureType;
        features.clear();
        save();
    }

    public synchronized void addFeatures(final GenericName typeName, final Collection<Feature> toAdd) throws DataStoreException {
        for (Feature f : toAdd) {
            features.add(copy(f, String.valueOf(features.size() + 1)));
        }
        save();
    }

    private Feature copy(final Feature source, final String id) {
        final Object[] values = new Object[type.getDescriptors().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = source.getPropertyValue(type.getDescriptors().get(i).getName().tip().toString());
        }
        return new DefaultFeature(type, values, id);
    }

    public synchronized FeatureReader getFeatureReader(final Query query) throws DataStoreException {
        checkType();
        return ListFeatureCollection.apply(type, new ArrayList<>(features), query).iterator();
    }

    /**
     * A writer over the features accepted by the filter.
     */
    public synchronized FeatureWriter getFeatureWriter(final GenericName typeName, final Filter filter) throws DataStoreException {
        checkType();
        final List<Feature> selected = new ArrayList<>();
        for (Feature f : features) {
            if (filter.evaluate(f)) {
                selected.add(f);
            }
        }
        final Iterator<Feature> it = selected.iterator();
        return new FeatureWriter() {
            Feature original, current;
            boolean changed;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Feature next() {
                original = it.next();
                current = copy(original, original.getIdentifier().getID());
                return current;
            }

            @Override
            public void write() {
                synchronized (ShapefileFeatureStore.this) {
                    features.set(features.indexOf(original), current);
                }
                original = current;
                changed = true;
            }

            @Override
            public void remove() {
                synchronized (ShapefileFeatureStore.this) {
                    features.remove(original);
                }
                changed = true;
            }

            @Override
            public void close() {
                if (changed) {
                    saveUnchecked();
                }
            }
        };
    }

    /**
     * A writer that adds a new empty feature at every call of next(); each one is kept, with
     * or without write(), when the writer is closed.
     */
    public synchronized FeatureWriter getFeatureWriterAppend(final GenericName typeName) throws DataStoreException {
        checkType();
        return new FeatureWriter() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public Feature next() {
                synchronized (ShapefileFeatureStore.this) {
                    final Feature f = new DefaultFeature(type, new Object[type.getDescriptors().size()], String.valueOf(features.size() + 1));
                    features.add(f);
                    return f;
                }
            }

            @Override
            public void write() {
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Nothing to remove in an append writer.");
            }

            @Override
            public void close() {
                saveUnchecked();
            }
        };
    }

    /**
     * The asynchronous flag is ignored in this stub. The session only runs queries over a copy of
     * the features taken under the store's lock. In Geotoolkit, a session can also add, update and
     * remove features, and an asynchronous one keeps those changes until commit().
     */
    public Session createSession(final boolean asynchronous) {
        return query -> {
            synchronized (ShapefileFeatureStore.this) {
                return ListFeatureCollection.apply(type, new ArrayList<>(features), query);
            }
        };
    }

    @Override
    public void close() {
    }

    private void checkType() throws DataStoreException {
        if (type == null) {
            throw new DataStoreException("No feature type in " + shp);
        }
    }

    private void saveUnchecked() {
        try {
            save();
        } catch (DataStoreException e) {
            throw new FeatureStoreRuntimeException(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Reading
    ////////////////////////////////////////////////////////////////////////////

    private void read() throws Exception {
        final String file = shp.getFileName().toString();
        name = Names.createLocalName(null, ":", file.substring(0, file.length() - 4));

        CoordinateReferenceSystem crs = null;
        if (Files.exists(sibling(".prj"))) {
            crs = CRS.fromWKT(new String(Files.readAllBytes(sibling(".prj")), StandardCharsets.ISO_8859_1).trim());
        }
        Charset charset = StandardCharsets.ISO_8859_1;
        if (Files.exists(sibling(".cpg"))) {
            charset = Charset.forName(new String(Files.readAllBytes(sibling(".cpg")), StandardCharsets.US_ASCII).trim());
        }

        final ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(shp));
        final int shapeType = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        final FeatureTypeBuilder ftb = new FeatureTypeBuilder();
        ftb.setName(name);
        ftb.add("the_geom", bindingOf(shapeType), crs);

        final List<Geometry> geometries = new ArrayList<>();
        int pos = 100;
        while (pos + 8 <= buffer.limit()) {
            final int length = buffer.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            final ByteBuffer content = ByteBuffer.wrap(buffer.array(), pos + 8, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            geometries.add(toJTS(content, bindingOf(shapeType), crs));
            pos += 8 + length;
        }

        final List<Object[]> records = new ArrayList<>();
        final List<Class<?>> bindings = new ArrayList<>();
        if (Files.exists(sibling(".dbf"))) {
            try (InputStream in = Files.newInputStream(sibling(".dbf"));
                 DBFReader reader = new DBFReader(in, charset)) {
                for (int i = 0; i < reader.getFieldCount(); i++) {
                    final DBFField field = reader.getField(i);
                    final Class<?> binding;
                    switch (field.getType()) {
                        case NUMERIC:
                        case FLOATING_POINT:
                            binding = field.getDecimalCount() > 0 ? Double.class : field.getLength() > 9 ? Long.class : Integer.class;
                            break;
                        case LOGICAL:
                            binding = Boolean.class;
                            break;
                        case DATE:
                            binding = Date.class;
                            break;
                        default:
                            binding = String.class;
                    }
                    bindings.add(binding);
                    ftb.add(field.getName(), binding);
                }
                Object[] row;
                while ((row = reader.nextRecord()) != null) {
                    for (int i = 0; i < row.length; i++) {
                        row[i] = convert(row[i], bindings.get(i));
                    }
                    records.add(row);
                }
            }
        }
        type = ftb.buildFeatureType();
        for (int r = 0; r < geometries.size(); r++) {
            final Object[] values = new Object[type.getDescriptors().size()];
            values[0] = geometries.get(r);
            if (r < records.size()) {
                System.arraycopy(records.get(r), 0, values, 1, records.get(r).length);
            }
            features.add(new DefaultFeature(type, values, String.valueOf(r + 1)));
        }
    }

    private static Object convert(final Object value, final Class<?> binding) {
        if (binding == String.class) {
            return value == null ? "" : value.toString().trim();
        } else if (value instanceof BigDecimal || value instanceof Number) {
            final Number n = (Number) value;
            return binding == Integer.class ? (Object) n.intValue() : binding == Long.class ? (Object) n.longValue() : (Object) n.doubleValue();
        }
        return value;
    }

    private static Class<?> bindingOf(final int shapeType) {
        switch (shapeType % 10) {
            case 1:
                return Point.class;
            case 3:
                return MultiLineString.class;
            case 8:
                return MultiPoint.class;
            default:
                return MultiPolygon.class;
        }
    }

    private static Geometry toJTS(final ByteBuffer content, final Class<?> binding, final CoordinateReferenceSystem crs) throws Exception {
        if (content.getInt(0) == 0) {
            return null;
        }
        final com.esri.core.geometry.Geometry esri = OperatorImportFromESRIShape.local().execute(0, com.esri.core.geometry.Geometry.Type.Unknown, content);
        final ByteBuffer wkb = OperatorExportToWkb.local().execute(0, esri, null);
        final byte[] bytes = new byte[wkb.remaining()];
        wkb.get(bytes);
        Geometry g = new WKBReader(GF).read(bytes);
        if (binding == MultiPolygon.class && g instanceof Polygon) {
            g = GF.createMultiPolygon(new Polygon[]{(Polygon) g});
        } else if (binding == MultiLineString.class && g instanceof LineString) {
            g = GF.createMultiLineString(new LineString[]{(LineString) g});
        }
        g.setUserData(crs);
        return g;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Writing
    ////////////////////////////////////////////////////////////////////////////

    private synchronized void save() throws DataStoreException {
        try {
            Files.createDirectories(shp.toAbsolutePath().getParent());
            final PropertyDescriptor geomDesc = type.getGeometryDescriptor();
            final String geomName = geomDesc == null ? null : geomDesc.getName().tip().toString();
            final int shapeType = geomDesc == null ? 0 : shapeTypeOf(geomDesc.getType().getBinding());

            final List<byte[]> shapes = new ArrayList<>();
            final Envelope bounds = new Envelope();
            for (Feature f : features) {
                final Geometry g = geomName == null ? null : (Geometry) f.getPropertyValue(geomName);
                if (g == null || g.isEmpty()) {
                    shapes.add(new byte[4]);
                } else {
                    bounds.expandToInclude(g.getEnvelopeInternal());
                    final com.esri.core.geometry.Geometry esri = OperatorImportFromWkb.local().execute(0,
                            com.esri.core.geometry.Geometry.Type.Unknown, ByteBuffer.wrap(new WKBWriter().write(g)), null);
                    final ByteBuffer buf = OperatorExportToESRIShape.local().execute(0, esri);
                    final byte[] bytes = new byte[buf.remaining()];
                    buf.get(bytes);
                    shapes.add(bytes);
                }
            }
            int shpLength = 100;
            for (byte[] s : shapes) {
                shpLength += 8 + s.length;
            }
            final ByteBuffer shpBuf = header(shpLength, shapeType, bounds);
            final ByteBuffer shxBuf = header(100 + 8 * shapes.size(), shapeType, bounds);
            int offset = 100;
            for (int i = 0; i < shapes.size(); i++) {
                final byte[] s = shapes.get(i);
                shpBuf.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(s.length / 2).put(s);
                shxBuf.order(ByteOrder.BIG_ENDIAN).putInt(offset / 2).putInt(s.length / 2);
                offset += 8 + s.length;
            }
            Files.write(shp, shpBuf.array());
            Files.write(sibling(".shx"), shxBuf.array());

            final List<DBFField> fields = new ArrayList<>();
            final List<PropertyDescriptor> attributes = new ArrayList<>();
            for (PropertyDescriptor d : type.getDescriptors()) {
                final Class<?> b = d.getType().getBinding();
                if (Geometry.class.isAssignableFrom(b)) {
                    continue;
                }
                String fieldName = d.getName().tip().toString();
                fieldName = fieldName.length() > 10 ? fieldName.substring(0, 10) : fieldName;
                final DBFField field;
                if (b == Integer.class || b == Short.class || b == Byte.class) {
                    field = new DBFField(fieldName, DBFDataType.NUMERIC, 9, 0);
                } else if (b == Long.class) {
                    field = new DBFField(fieldName, DBFDataType.NUMERIC, 18, 0);
                } else if (Number.class.isAssignableFrom(b)) {
                    field = new DBFField(fieldName, DBFDataType.NUMERIC, 19, 8);
                } else if (b == Boolean.class) {
                    field = new DBFField(fieldName, DBFDataType.LOGICAL);
                } else if (b == Date.class) {
                    field = new DBFField(fieldName, DBFDataType.DATE);
                } else {
                    field = new DBFField(fieldName, DBFDataType.CHARACTER, 254);
                }
                fields.add(field);
                attributes.add(d);
            }
            // A DBF file needs one field at least: a type without attributes gets the record number.
            final boolean numbered = fields.isEmpty();
            if (numbered) {
                fields.add(new DBFField("id", DBFDataType.NUMERIC, 9, 0));
            }
            final ByteArrayOutputStream dbf = new ByteArrayOutputStream();
            final DBFWriter writer = new DBFWriter(dbf, StandardCharsets.UTF_8);
            writer.setFields(fields.toArray(new DBFField[0]));
            for (Feature f : features) {
                if (numbered) {
                    writer.addRecord(new Object[]{features.indexOf(f) + 1});
                    continue;
                }
                final Object[] row = new Object[attributes.size()];
                for (int i = 0; i < row.length; i++) {
                    final String attribute = attributes.get(i).getName().tip().toString();
                    Object v = f.getPropertyValue(attribute);
                    if (v == null && attributes.get(i).getType().getBinding() == String.class) {
                        // The feature in memory holds what the file gives back: "" for an empty text.
                        v = "";
                        f.setPropertyValue(attribute, v);
                    }
                    if (fields.get(i).getType() == DBFDataType.CHARACTER && v != null) {
                        v = v.toString();
                    } else if (v instanceof Number && fields.get(i).getDecimalCount() == 0) {
                        v = ((Number) v).longValue();
                    } else if (v instanceof Number) {
                        v = ((Number) v).doubleValue();
                    }
                    row[i] = v;
                }
                writer.addRecord(row);
            }
            writer.close();
            Files.write(sibling(".dbf"), dbf.toByteArray());
            Files.write(sibling(".cpg"), "UTF-8".getBytes(StandardCharsets.US_ASCII));

            final CoordinateReferenceSystem crs = type.getCoordinateReferenceSystem();
            if (crs != null) {
                final WKTFormat format = new WKTFormat(null, null);
                format.setConvention(Convention.WKT1_COMMON_UNITS);
                try (OutputStream out = Files.newOutputStream(sibling(".prj"))) {
                    out.write(format.format(crs).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new DataStoreException("Cannot write shapefile " + shp, e);
        }
    }

    private static ByteBuffer header(final int length, final int shapeType, final Envelope bounds) {
        final ByteBuffer buf = ByteBuffer.allocate(length);
        buf.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24);
        buf.putInt(length / 2);
        buf.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
        if (!bounds.isNull()) {
            buf.putDouble(bounds.getMinX()).putDouble(bounds.getMinY()).putDouble(bounds.getMaxX()).putDouble(bounds.getMaxY());
        }
        buf.position(100);
        return buf;
    }

    private static int shapeTypeOf(final Class<?> binding) {
        if (Point.class.isAssignableFrom(binding)) {
            return 1;
        } else if (MultiPoint.class.isAssignableFrom(binding)) {
            return 8;
        } else if (LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding)) {
            return 3;
        }
        return 5;
    }
}
