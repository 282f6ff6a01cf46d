package fr.valdetia.rhomeo.core;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.SimpleBeanInfo;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.sis.util.ArgumentChecks;

/**
 * An abstract utility class to extract data from CSV file to actual POJO class
 * instances and build a valid CSV header given a POJO class.
 *
 * Once the file is valid (no syntax error, explicit header, etc), a mapper will try to map bean properties and
 * CSV header names.
 *
 * @param <T> POJO model to populate
 */
public abstract class CSVMapper<T> {

    /**
     * Debut de ligne commentaire (ignorée à la lecture, non écrite).
     */
    public static final char COMMENT_CHAR = '#';

    /**
     * Default mapper separator char.
     * If text values contained this char, they will be surrounded by double quote.
     * If text value contained double quote, they will be duplicated:
     *
     * E.g "Un texte séparé par ; et une valeur ""entre quotes""" will be decode into
     *
     * "Un texte séparé par ; et une valeur "entre quotes"
     *
     */
    public static final char DEFAULT_SEPARATOR = ';';

    protected final Class<T> dataType;

    protected final BeanInfo beanInfo;

    /**
     * Mapper separator, used as an input based on property positions in POJO model
     */
    protected final char separator;

    /**
     * Files character encoding
     */
    protected final Charset charset;
    /**
     * Data output file.
     *
     * If file does not exists, create it on 'encode' method.
     */
    protected final Path target;

    /**
     * Associate each column index to its corresponding bean property index.
     */
    protected int[] propertyOrder;

    /**
     * Header names allowed to exist without matching bean property.
     */
    private final Set<String> ignorable;

    /**
     * Creates a new data handler from a given file path with a given
     * character set defined with a given separator.
     * Following bean classes will help decoder to map properties to columns
     * depending on related header names.
     *
     * @param target
     * @param beanClass
     * @param separator
     * @param fileEncoding
     * @throws IOException If output file cannot be read.
     * @throws IntrospectionException If Bean information cannot be extracted : this might be caused by object incompatible with JavaBeans specification.
     */
    protected CSVMapper(Path target, Class<T> beanClass, Character separator, Charset fileEncoding) throws IOException, IntrospectionException {
        this(target, beanClass, separator, fileEncoding, null);
    }

    /**
     * Creates a new data handler from a given file path with a given character
     * set defined with a given separator.
     * Following bean classes will help decoder to map properties to columns
     * depending on related header names.
     *
     *
     * @param target
     * @param beanClass
     * @param separator
     * @param fileEncoding
     * @param ignorableProperties A set of header names allowed to exist but
     * whose property cannot be found in POJO class properties.
     * @throws IOException If output file cannot be read.
     * @throws IntrospectionException If Bean information cannot be extracted : this might be caused by object incompatible with JavaBeans specification.
     */
    protected CSVMapper(Path target, Class<T> beanClass, Character separator, Charset fileEncoding, Set<String> ignorableProperties) throws IOException, IntrospectionException {
        ArgumentChecks.ensureNonNull("Output path", target);
        ArgumentChecks.ensureNonNull("Data type", beanClass);

        // A null set means no header name is ignorable.
        if (ignorableProperties != null) {
            this.ignorable = Collections.unmodifiableSet(ignorableProperties);
        } else {
            this.ignorable = Collections.EMPTY_SET;
        }

        /*
         * Read the header of an existing file, if any, to map its columns.
         * Ignore the case is file does not exist.
         */
        // Introspection stops at Object, so getClass is not a bean property. Properties read by
        // interface default methods (label, description) are not data, and are left out.
        final PropertyDescriptor[] dataProperties = Stream.of(Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors())
                .filter(p -> p.getReadMethod() == null || !p.getReadMethod().isDefault())
                .toArray(PropertyDescriptor[]::new);
        beanInfo = new SimpleBeanInfo() {
            @Override
            public PropertyDescriptor[] getPropertyDescriptors() {
                return dataProperties;
            }
        };
        this.dataType = beanClass;
        // Defaults are ';' as separator and the platform charset.
        this.separator = separator == null ? DEFAULT_SEPARATOR : separator;
        this.charset = fileEncoding == null ? Charset.defaultCharset() : fileEncoding;
        String firstLine;
        // An existing file supplies the column mapping; a missing file falls back to the bean's
        // property order.
        if (Files.isReadable(target)) { // -----------------------------------------Files exists
            try (final BufferedReader reader = Files.newBufferedReader(target, charset)) {
                // Leading blank lines and lines starting with '#' are skipped, and the header line
                // is trimmed, before mapping.
                firstLine = readHeader(reader);
                if (firstLine == null) {
                    // Chack ok, file is empty or contains only comments.
                } else {
                    // Header conformity with the POJO model is not enforced here.
                    if (!isValidHeader(firstLine)) {
                    }
                }

            } catch (CharacterCodingException ex) {
                // A file that does not decode with the chosen charset surfaces as
                // IllegalArgumentException, not IOException.
                throw new IllegalArgumentException("Le jeu de caract\u00e8res du fichier est invalide. Attendu : " + charset.displayName());
            }
        } else { // --------------------------------------------------------------Files do not exists
            // A file that exists but cannot be read is refused here, before any decoding or
            // encoding.
            if (Files.exists(target)) {
                throw new IllegalArgumentException("Le fichier source est illisible !");
            } else {
                firstLine = null;
            }
        }

        // Create a property mapping, based on available header values.
        updatePropertyOrder(firstLine);
        this.target = target;
    }

    /**
     * Handled data type.
     *
     * @return Not {@code null} Class.
     */
    public Class<T> getDataType() {
        return dataType;
    }

    /**
     * Reads the header: the first line that is neither blank nor a comment, trimmed and without a
     * byte order mark.
     *
     * @return The header, or null when the file holds none.
     */
    protected static String readHeader(final BufferedReader reader) throws IOException {
        String line = reader.readLine();
        while (line != null && ((line = line.replace("\uFEFF", "").trim()).isEmpty() || line.charAt(0) == COMMENT_CHAR)) {
            line = reader.readLine();
        }
        return line;
    }

    /**
     * Build header names from bean properties that can be exported.
     *
     * @return A non-null not-empty string.
     */
    public String buildHeader() {
        final StringBuilder builder = new StringBuilder();

        final PropertyDescriptor[] pDs = beanInfo.getPropertyDescriptors();
        // Columns follow propertyOrder, so a header written after mapping an existing file keeps
        // that file's column order.
        for (int i = 0; i < propertyOrder.length; i++) {
            // A column with no matching property keeps its place, with no name, as its values are
            // left empty on write.
            if (propertyOrder[i] < 0) {
                builder.append(separator);
                continue;
            }
            final PropertyDescriptor p = pDs[propertyOrder[i]];
            // Properties whose getter is declared by Object are never exported.
            if (p.getReadMethod() != null && !p.getReadMethod().getDeclaringClass().equals(Object.class)) {
                builder.append(p.getName()).append(separator);
            }
        }
        // Drops the separator appended after the last name.
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * Return {@code true} if given header text corresponds to the actual data
     * model.
     * In other words, if each readable property of the data beanclass can be
     * found in the header fields separated by the mapper separator.
     *
     * <p>Some kind of simple checks</p>
     * <ul>
     * <li>Check the exact name corrspondance between header and model fields</li>
     * </ul>
     *
     * @param firstLine A non-null string.
     * @return {@code true} if header is valid, {@code false} otherwise.
     */
    public final boolean isValidHeader(String firstLine) {
        return isValidHeader(firstLine, separator, beanInfo, ignorable);
    }

    /**
     * Return {@code true} if given header text corresponds to the actual data
     * model.
     * In other words, if each readable property of given beanclass can be
     * found in the header fields separated by a given separator.
     *
     * <p>Some kind of simple checks</p>
     * <ul>
     * <li>Check the exact name corrspondance between header and model fields</li>
     * </ul>
     *
     * @param firstLine A non-null string.
     * @param separator Value separator char.
     * @param dataModel A non-null POJO
     * @return {@code true} if header is valid, {@code false} otherwise.
     */
    public static boolean isValidHeader(String firstLine, char separator, BeanInfo dataModel) {
        return isValidHeader(firstLine, separator, dataModel, null);
    }

    /**
     * Return {@code true} if given header text corresponds to the actual data
     * model.
     * In other words, if each readable property of given beanclass can be
     * found in the header fields separated by a given separator.
     *
     * <p>Some kind of simple checks</p>
     * <ul>
     * <li>Check the exact name corrspondance between header and model fields</li>
     * </ul>
     *
     * @param firstLine A non-null string.
     * @param separator Value separator char.
     * @param dataModel A non-null POJO
     * @param ignorable A set of property names allowed to be found in headers
     * but not inside POJO declared properties.
     * @return {@code true} if header is valid, {@code false} otherwise.
     */
    public static boolean isValidHeader(String firstLine, char separator, BeanInfo dataModel, Set<String> ignorable) {
        // Whitespace around each separator is dropped, so "a ; b" yields the names a and b.
        final String[] splitted = firstLine.split("\\s*" + Pattern.quote(String.valueOf(separator)) + "\\s*");
        final Set<String> headerNames = new HashSet<>(Arrays.asList(splitted));
        if (ignorable != null) {
            // Ignorable names count as present, so a property whose name is in the set passes even
            // when the header lacks it.
            headerNames.addAll(ignorable);
        }
        for (PropertyDescriptor p : dataModel.getPropertyDescriptors()) {
            // Only readable properties not declared by Object are required. Header names with no
            // matching property are not checked and never make the header invalid.
            if (p.getReadMethod() != null && !p.getReadMethod().getDeclaringClass().equals(Object.class) && !p.getReadMethod().isDefault()) {
                // remove makes each property consume its header name.
                if (!headerNames.remove(p.getName())) {
                    // There is a property that is not mapped into header.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On the basis of give header line, determine Bean properties order.
     * This list might be shorter than bean properties list, if some columns are
     * not mapped (e.g. header values depend on a subset of bean properties).
     *
     * @param firstLine Header line, or {@code null} to use bean property order.
     */
    protected final void updatePropertyOrder(String firstLine) {
        // Without a header, column i maps to property i, in descriptor order.
        if (firstLine == null) {
            propertyOrder = new int[beanInfo.getPropertyDescriptors().length];
            for (int i = 0; i < propertyOrder.length; i++) {
                propertyOrder[i] = i;
            }
        } else {
            // Build a mapping between column index, and property index
            final String[] splitted = firstLine.split("\\s*" + Pattern.quote(String.valueOf(separator)) + "\\s*");
            // There is one slot per header column. -1 marks a column with no matching property; it
            // is skipped on read and left empty on write.
            propertyOrder = new int[splitted.length];
            Arrays.fill(propertyOrder, -1);

            final Map<String, Integer> columns = new HashMap<>(splitted.length);
            int i = 0;
            for (String columnName : splitted) {
                // With duplicate header names the last column wins, and the earlier ones stay -1.
                columns.put(columnName, i++);
            }

            i = 0;
            for (PropertyDescriptor p : beanInfo.getPropertyDescriptors()) {
                final Integer colIndex = columns.get(p.getName());
                if (colIndex != null) {
                    // For example, properties [a, b] and header "b;x;a" give [1, -1, 0].
                    propertyOrder[colIndex] = i;
                }
                i++;
            }
        }
    }

    /**
     * manage an exception to explain where it occurred.
     *
     * @param lineNumber Not negative line where exception occurred.
     * @param columnNumber A negative value is used if is not under a column.
     * @param value Value seen as the origin of this exception, maybe {@code null}.
     * @param cause Original exception, cannot be {@code null}.
     * @throws IOException Subclass exception with detailed message
     */
    protected static void throwWithDescription(int lineNumber, int columnNumber, Object value, Exception cause) throws IOException {
        final StringBuilder msg = new StringBuilder("Erreur : ");
        // Line and column are included only when positive.
        if (lineNumber > 0) {
            msg.append("ligne ").append(lineNumber).append(", ");
        }
        if (columnNumber > 0) {
            msg.append("colonne ").append(columnNumber).append(", ");
        }
        msg.append("valeur ").append(value);
        // This always throws; callers rely on it to abort on the first bad value.
        throw new IOException(msg.toString(), cause);
    }
}
