package fr.valdetia.rhomeo.core;

import fr.valdetia.rhomeo.core.data.UpdateInfo;
import fr.valdetia.rhomeo.core.list.CodeValue;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.scene.control.TableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.sis.referencing.CRS;
import org.apache.sis.util.logging.Logging;
import org.geotoolkit.factory.Hints;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Static holder of application paths, formats and helpers. Every path is derived once, in the
 * static initializer below, when the class loads.
 */
public class RhomeoCore {

    ///////////////////////////////
    // Rhomeo logger //
    //////////////////
    public static final Logger LOGGER = Logging.getLogger("fr.valdetia.rhomeo");
    ///////////////////////////////
    // Application basic details //
    //////////////////////////////
    public static final String APPLICATION_TITLE = "Calculette LigérO";
    public static final String NAME = "ligero";
    /**
     * When this system property is set, its value replaces NAME as the configuration folder name
     * under the user home.
     */
    public static final String ENV_RHOMEO_PATH_KEY = "ligero.path";
    public static final Path CONFIGURATION_PATH;

    ///////////////////////////////
    // Application paths //
    //////////////////////////////
    public static final String DERBY_HOME_KEY = "derby.system.home";
    public static final String SPRING_CONTEXT_XML = "/fr/valdetia/rhomeo/spring/spring-context.xml";
    public static final Path EPSG_PATH;
    public static final Path REFERENCE_PATH;
    public static final Path REFERENCIELS_GEO_PATH;
    public static final String SITES = "sites";
    public static final Path SITES_PATH;
    public static final Path SITES_SHP_PATH;
    public static final Path DASHBOARD_PUBLISHED_RESULTS;
    public static final Path DATA_CONTEXT_SITE_PATH;
    public static final Path RESULT_PATH;
    public static final Path RESTORATION_FOLDER;

    ///////////////////////////////
    // Parameters //
    //////////////////////////////
    public static final int CONNECTION_TIMEOUT = 5000;
    public static final int READ_TIMEOUT = 20000;

    ///////////////////////////////
    // Constants //
    //////////////////////////////
    /**
     * Coordinate reference system to use with sites description.
     */
    private static CoordinateReferenceSystem SITES_CRS;

    /**
     * Combined with the "EPSG:" prefix in getSiteCRS to build the CRS code.
     */
    private static final int SRID = 2154;

    ///////////////////////////////
    // Utilities //
    //////////////////////////////
    /**
     * Pattern to extract a code at the start of a text.
     */
    public static final Pattern CODE_PATTERN;

    public static final Pattern EXT_PATTERN;

    /**
     * Simple format for value.
     */
    public static final DecimalFormat SIMPLE_DECIMAL_FORMAT;

    /**
     * Simple format for value with at least two decimals.
     */
    public static final DecimalFormat SECOND_DECIMAL_FORMAT;

    /**
     * Cell factory displaying values in simple decimal format (ie. 0.##).
     */
    public static final Callback ROUNDING_CELL_FACTORY;

    /**
     * Used to convert value as second decimal value (ie. 0.00).
     */
    public static final StringConverter DOUBLE_CONVERTER;

    /**
     * Properties for simplefeatures {@link FeatureType}.
     */
    public static enum FT_PROPERTIES {
        the_geom, NAME, COUNTY, ODONATE, ORTHOPTERE, REFERENT,
        ORG, TYPE, REMARKS, TRAVAUX, SUIVI
    };

    static {
        // Get or create default configuration directory.
        String ligeroPath = (System.getProperty(RhomeoCore.ENV_RHOMEO_PATH_KEY) != null)
                ? System.getProperty(RhomeoCore.ENV_RHOMEO_PATH_KEY) : RhomeoCore.NAME;
        // The folder name gets a dot prefix, so the default is "<user.home>/.ligero".
        Path tmpPath = Paths.get(System.getProperty("user.home"), "." + ligeroPath);
        // createDirectory does not create missing parents. If it fails, a fresh temporary
        // directory is used instead, and each such run gets a different folder.
        if (!Files.isDirectory(tmpPath)) {
            try {
                Files.createDirectory(tmpPath);
            } catch (IOException ex) {
                try {
                    tmpPath = Files.createTempDirectory(NAME);
                } catch (IOException ex1) {
                    // Both failures are reported together. The class then fails to initialize, and
                    // every later use of RhomeoCore fails as well.
                    ex.addSuppressed(ex1);
                    throw new ExceptionInInitializerError(ex);
                }
            }
        }
        // All paths below are only resolved against the configuration folder, not created.
        // EPSG_PATH is created in initEpsgDB.
        CONFIGURATION_PATH = tmpPath;
        EPSG_PATH = CONFIGURATION_PATH.resolve("EPSG");
        REFERENCE_PATH = CONFIGURATION_PATH.resolve("referentiels");
        REFERENCIELS_GEO_PATH = CONFIGURATION_PATH.resolve("referential_geo");
        SITES_PATH = CONFIGURATION_PATH.resolve(SITES);
        SITES_SHP_PATH = SITES_PATH.resolve("sites.shp");
        DASHBOARD_PUBLISHED_RESULTS = CONFIGURATION_PATH.resolve("dashboard_results.csv");
        DATA_CONTEXT_SITE_PATH = CONFIGURATION_PATH.resolve("data_contexts.json");
        RESULT_PATH = CONFIGURATION_PATH.resolve("results");
        RESTORATION_FOLDER = CONFIGURATION_PATH.resolve("state");

        // Leading run of word characters and dots. For example, "1.2.3 Title" gives "1.2.3".
        CODE_PATTERN = Pattern.compile("^[\\w\\.]+");
        // Last extension including its dot. For example, "sites.shp" gives ".shp".
        EXT_PATTERN = Pattern.compile("\\.\\w+$");
        // Both formats use the default locale's symbols. "0.##" gives 2 -> "2" and 1.256 ->
        // "1.26", while "0.00" gives 2 -> "2.00".
        SIMPLE_DECIMAL_FORMAT = new DecimalFormat("0.##");
        SECOND_DECIMAL_FORMAT = new DecimalFormat("0.00");
        ROUNDING_CELL_FACTORY = value -> {
            return new TableCell<Object, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    // super.updateItem must run first. Empty or null cells get their text cleared
                    // so that a reused cell does not keep a stale value.
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(SIMPLE_DECIMAL_FORMAT.format(item));
                    } else {
                        setText(null);
                    }
                }
            };
        };

        DOUBLE_CONVERTER = new StringConverter<Double>() {

            @Override
            public String toString(final Double object) {
                // A null value is shown as an empty field.
                if (object == null) {
                    return "";
                }

                return SECOND_DECIMAL_FORMAT.format(object);

            }

            @Override
            public Double fromString(String string) {
                // The string is trimmed first. Null or blank input skips parsing and yields 0.
                if (string != null && !(string = string.trim()).isEmpty()) {
                    try {
                        // The locale format parses a leading number and ignores trailing text, so
                        // "12abc" gives 12. A ParseException, and so the Double.valueOf fallback,
                        // happens only when nothing at the start can be parsed.
                        return SECOND_DECIMAL_FORMAT.parse(string).doubleValue();
                    } catch (ParseException ex) {
                        try {
                            return Double.valueOf(string);
                        } catch (Exception ex1) {
                            ex.addSuppressed(ex1);
                            LOGGER.log(Level.FINE, "Unconvertible string.", ex);
                        }
                    }
                }
                // Blank or unconvertible input yields 0, never null.
                return 0d;
            }
        };
    }

    /**
     * Initialize the geotoolkit factory and deploy internal EPSG database.
     *
     * @throws org.opengis.util.FactoryException if a problem occurs during
     * initialization.
     * @throws java.io.IOException if internal database cannot be deployed at
     * default path.
     */
    public static void initEpsgDB() throws FactoryException, IOException {
        initEpsgDB(true);
    }

    /**
     * Initialize the geotoolkit factory and deploy internal EPSG database.
     *
     * @param checkInit check for database initialisation. set to false for a
     * weak init.
     *
     * @throws org.opengis.util.FactoryException if a problem occurs during
     * initialization.
     * @throws java.io.IOException if internal database cannot be deployed at
     * default path.
     */
    public static void initEpsgDB(boolean checkInit) throws FactoryException, IOException {
        // The EPSG folder, and any missing parents such as the configuration folder, must exist
        // before Derby is pointed at it.
        Files.createDirectories(EPSG_PATH);

        // Force geotk to be lenient about datum shifts.
        Hints.putSystemDefault(Hints.LENIENT_DATUM_SHIFT, Boolean.TRUE);

        // An existing derby.system.home is kept. The EPSG folder is used only when the property is
        // absent, and it is set before the CRS lookup below.
        String derbyProp = null;
        try {
            derbyProp = System.getProperty(DERBY_HOME_KEY);
        } finally {
            if (derbyProp == null) {
                System.setProperty(DERBY_HOME_KEY, EPSG_PATH.toAbsolutePath().toString());
            }
        }
        // With false, no lookup happens here, so factory errors only surface at the first
        // getSiteCRS call.
        if (checkInit) {
            getSiteCRS();
        }
    }

    /**
     * @return The coordinate reference system used with sites.
     * @throws FactoryException
     */
    public static CoordinateReferenceSystem getSiteCRS() throws FactoryException {
        // Lazily looked up and cached. If the lookup throws, the field stays null and the next
        // call tries again.
        if (SITES_CRS == null) {
            SITES_CRS = CRS.forCode("EPSG:" + SRID);
        }
        return SITES_CRS;
    }

    /**
     * @return Application version.
     */
    public static String getVersion() {
        // Null when the package manifest carries no implementation version, for example when not
        // running from a packaged jar.
        return RhomeoCore.class.getPackage().getImplementationVersion();
    }

    /**
     * @return data about update of the application.
     */
    public static UpdateInfo existingUpdate() {
        return null;
    }

    /**
     * Return human readable representation of the given value. A standard byte
     * number will be shift in order to reach a better readable value (more or
     * less 3 numbers before the comma) and with an adapted unit (byte, ko, mo,
     * go, to).
     *
     * @param byteNumber a number of byte.
     * @return A human readable byte number representation.
     */
    public static String toReadableSize(final long byteNumber) {
        // Uses decimal (1000-based) steps and the default locale with exactly two fraction digits.
        // For example, 2500000 gives "2.50 Mo" (separator per locale), and a negative size gives
        // "inconnu".
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        if (byteNumber < 0) {
            return "inconnu";
        } else if (byteNumber < 1000) {
            return byteNumber + " octets";
        } else if (byteNumber < 1000000) {
            return format.format(byteNumber / 1000.) + " ko";
        } else if (byteNumber < 1000000000) {
            return format.format(byteNumber / 1000000.) + " Mo";
        } else if (byteNumber < 1000000000000l) {
            return format.format(byteNumber / 1000000000.) + " Go";
        } else {
            return format.format(byteNumber / 1000000000000.) + " To";
        }
    }

    /**
     * Test if both {@link String} values are empty (null or blank).
     *
     * @param first First value to test.
     * @param second Second value to test.
     * @return True if both are empty (no value) or one is empty while other is
     * null, false otherwise.
     */
    public static boolean bothEmpty(final String first, final String second) {
        // Whitespace-only strings count as empty, so (" ", null) gives true.
        return (first == null || first.trim().isEmpty())
                && (second == null || second.trim().isEmpty());
    }

    /**
     * Test if both given values are null.
     *
     * @param first First value to test.
     * @param second Second value to test.
     * @return True if both are null, false otherwise.
     */
    public static boolean bothNull(final String first, final Integer second) {
        return first == null && second == null;
    }

    /**
     * Test if two {@link String} value is considered as equivalent or not. Two
     * values are considered as equivalent if they are not really different.
     * Two really different values will be an argument not null and a another
     * not, or argument not null, and another distinct to the first (equals
     * returns false).
     *
     * @param first First value to test.
     * @param second Second value to test.
     * @return True if both are empty (no value), or if they are equal, false
     * otherwise.
     */
    public static boolean equivalent(final String first, final String second) {
        // Null, empty and blank are all equivalent to each other. Otherwise the comparison is an
        // exact, case-sensitive equals, so " a" versus "a" is false.
        if (bothEmpty(first, second))
            return true;
        return (first != null && second != null) ? first.equals(second) : false;
    }

    /**
     * Retrieve the {@link CodeValue} registered in the given <em>enum</em> as
     * one that <strong>exactly</strong> match with the specified code. If the
     * given one is not an <em>enum</em> of optional will always be empty.
     *
     * @param <T> The enum type.
     * @param dataType The enum class (only an enum.class, otherwise optional
     * will always be empty).
     * @param code The uniq identifier of searched value.
     *
     * @return An optional containing searched value, or an empty optional if
     * dataType is not an {@code enum} class.
     */
    public static <T extends CodeValue> Optional<T> getByCode(final Class<T> dataType, final Object code) {
        // A null code or a non-enum type gives an empty result. The first constant in declaration
        // order whose code equals the argument wins, and the argument's type must match the code's
        // type for equals to succeed.
        if (dataType.isEnum() && code != null) {
            for (T candid : dataType.getEnumConstants()) {
                if (candid.getCode().equals(code)) {
                    return Optional.of(candid);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Retrieve the {@link CodeValue} registered in the given <em>enum</em> as
     * one that <strong>exactly</strong> match with the specified title. If the
     * given one is not an <em>enum</em> of optional will always be empty.
     *
     * @param <T> The enum type.
     * @param dataType The enum class (only an enum.class, otherwise optional
     * will always be empty).
     * @param title The description of searched value.
     *
     * @return An optional containing searched value, or an empty optional if
     * dataType is not an {@code enum} class.
     */
    public static <T extends CodeValue> Optional<T> getByValue(final Class<T> dataType, final Object title) {
        // Same rules as getByCode, applied to getValue instead of getCode.
        if (dataType.isEnum() && title != null) {
            for (T candid : dataType.getEnumConstants()) {
                if (candid.getValue().equals(title)) {
                    return Optional.of(candid);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Return the specified quantile of a float array.
     *
     * @param data list of sorted values to compute quantile.
     * @param factor The factor of the quantile to compute.
     * @return the quantile.
     */
    public static float quantile(final float[] data, final float factor) {
        // data must be sorted ascending and factor lies in [0, 1]. The result interpolates
        // linearly between neighbours: {10,20,30,40} with factor 0.5 gives position 1.5 and
        // returns 20 + 0.5*10 = 25. An empty array throws.
        final float position = factor * (data.length - 1);
        final double floor = StrictMath.floor(position);
        final int floorInt = (int) floor;

        // An exact position returns the element directly. This also avoids reading floorInt + 1,
        // which is past the end when factor is 1.
        if (position == floor) {
            //the position falls exactly on an element of the array.
            return data[floorInt];
        } else {
            final double ratio = position - floor;
            final double a = data[floorInt];
            final double b = data[floorInt + 1] - data[floorInt];
            final double c = b * ratio;
            return (float) (a + c);
        }
    }

    /**
     * Return the specified quantile of a double array.
     *
     * @param data list of sorted values to compute quantile.
     * @param factor The factor of the quantile to compute.
     * @return the quantile.
     */
    public static double quantile(final double[] data, final float factor) {
        // Same interpolation as the float version. For example, {1,3} with factor 0.25 gives 1 +
        // 0.25*2 = 1.5.
        final float position = factor * (data.length - 1);
        final double floor = StrictMath.floor(position);
        final int floorInt = (int) floor;

        if (position == floor) {
            //the position falls exactly on an element of the array.
            return data[floorInt];
        } else {
            final double ratio = position - floor;
            final double a = data[floorInt];
            final double b = data[floorInt + 1] - a;
            final double c = b * ratio;
            return a + c;
        }
    }

    /**
     * Open (or create) a ZIP file as a file system.
     *
     * @param zipPath path of the ZIP file.
     * @return A file system giving access to the ZIP content.
     * @throws URISyntaxException
     * @throws IOException if no ZIP file system provider is available.
     */
    public static FileSystem toZipFileSystem(final Path zipPath) throws URISyntaxException, IOException {
        // Uses the installed provider whose scheme is "jar". "create" makes the archive if it is
        // missing, and "encoding" sets UTF-8 for entry names. Every call opens a new FileSystem,
        // which the caller must close.
        final List<FileSystemProvider> installedProviders = FileSystemProvider.installedProviders();
        for (FileSystemProvider fsp : installedProviders) {
            if ("jar".equals(fsp.getScheme())) {
                final Map<String, String> properties = new HashMap<>();
                properties.put("encoding", StandardCharsets.UTF_8.name());
                properties.put("create", "true");
                return fsp.newFileSystem(zipPath, properties);
            }
        }
        throw new IOException("No file system found for ZIP encoding.");
    }

    /**
     * Simple test method for two LocalDate. Two null dates are considered as
     * equal.
     *
     * @param first
     * @param second
     * @return <code>true</code> if both dates represent the same day,
     * <code>false</code> otherwise.
     */
    public static boolean checkEquality(LocalDate first, LocalDate second) {
        // The reference check covers two nulls. isEqual compares only the date value.
        return first == second || first != null && second != null && first.isEqual(second);
    }

    /**
     * Serialize a {@link LocalDate} object.
     *
     * @param toWrite date to write on the stream.
     * @param destination Stream where object is written.
     * @throws IOException If an error occurs during writing.
     */
    public static void writeDate(LocalDate toWrite, ObjectOutput destination) throws IOException {
        // Wire format: a "null" flag as a boolean, then a short year, a byte month and a byte day.
        // That is 5 bytes for a date and 1 byte for null. readDate must read in exactly this
        // order.
        if (toWrite == null) {
            //mark the date as to be ignored.
            destination.writeBoolean(true);
        } else {
            //mark the date for later reading.
            destination.writeBoolean(false);

            // The year is stored in 16 bits, so only years from -32768 to 32767 round-trip.
            destination.writeShort(toWrite.getYear());
            // write(int) keeps only the low byte, which is enough for a month of 1-12 and a day of
            // 1-31.
            destination.write(toWrite.getMonthValue());
            destination.write(toWrite.getDayOfMonth());
        }
    }

    /**
     * Read a date from an input stream.
     *
     * @param source Stream to read.
     * @return The read {@link LocalDate}.
     * @throws IOException If an error occurs during stream reading.
     */
    public static LocalDate readDate(ObjectInput source) throws IOException {
        if (source.readBoolean()) {
            return null;
        }
        // Arguments are evaluated left to right, which matches the write order: year, month, day.
        return LocalDate.of(source.readShort(), source.readByte(), source.readByte());
    }

}
