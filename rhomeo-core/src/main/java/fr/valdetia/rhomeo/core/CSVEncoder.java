package fr.valdetia.rhomeo.core;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.sis.util.Numbers;
import org.apache.sis.util.ObjectConverter;
import org.apache.sis.util.ObjectConverters;

/**
 * A basic Comma-Separated Values file writter (CSV format).
 *
 * <ul>
 * <li>Comma (or any other char) is used as value separator</li>
 * <li>Columns names must be put as the first line of file</li>
 * <li>Any trailing or preceding spaces are trimmed from values.</li>
 * <li>If a value contains one of {@link #COMMENT_CHAR} or current separator, value
 * must begin and end with a double quote, e.g. : "Text with , inside".</li>
 * <li>If a value contains double quotes, contained value must be duplicated, e.g.
 * "Un libellé ""bien spécifique""".</li>
 * </ul>
 *
 * Once the file is valid (no syntax error, explicit header, etc), the encoder will try to map bean properties and
 * CSV header names.
 *
 * @see CSVDecoder
 * @param <T> Bean
 */
public class CSVEncoder<T> extends CSVMapper<T> {

    /**
     * trimAndEscape doubles each quote inside quoted values, mirroring
     * CSVDecoder.DOUBLED_DOUBLE_QUOTE.
     */
    static final Pattern DOUBLE_QUOTE = Pattern.compile("\"");
    static final String DOUBLE_QUOTE_REPLACEMENT = "\"\"";

    private final Function[] converters;

    public CSVEncoder(Path output, Class<T> beanClass) throws IOException, IntrospectionException {
        this(output, beanClass, null);
    }

    public CSVEncoder(Path output, Class<T> beanClass, Charset fileEncoding) throws IOException, IntrospectionException {
        this(output, beanClass, fileEncoding, null);
    }

    public CSVEncoder(Path output, Class<T> beanClass, Charset fileEncoding, Set<String> ignorableProperties) throws IOException, IntrospectionException {
        this(output, beanClass, null, fileEncoding, ignorableProperties);
    }

    /**
     * Creates an encoder for given type into output file.
     * Encoding object of requested type is valid if only public readable methods (getters, or declared 'public') are given.
     * Declared methods from {@link Object} class, such as 'clone' or 'equals', cannot be added to file.
     *
     * POJO header names must correspond to declared property names.
     *
     * @param output
     * @param beanClass
     * @param separator
     * @param fileEncoding
     * @param ignorableProperties
     * @throws IOException If output path cannot be replaced or created.
     * @throws IntrospectionException If Bean information cannot be extracted : this might be caused by object incompatible with JavaBeans specification.
     */
    public CSVEncoder(Path output, Class<T> beanClass, Character separator, Charset fileEncoding, Set<String> ignorableProperties) throws IOException, IntrospectionException {
        super(output, beanClass, separator, fileEncoding, ignorableProperties);
        final PropertyDescriptor[] pDescriptors = beanInfo.getPropertyDescriptors();
        // Converters are indexed like the property descriptors, the index space stored as values
        // in propertyOrder.
        converters = new Function[pDescriptors.length];
        for (int i = 0; i < pDescriptors.length; i++) {
            final PropertyDescriptor p = pDescriptors[i];
            final Method readMethod = p.getReadMethod();
            // Every property needs a getter, even one the file's header would not map.
            if (readMethod == null) {
                throw new IllegalArgumentException("Property " + p.getName()
                        + " from class " + beanClass.getCanonicalName() + "is not readable.");
            }
            readMethod.setAccessible(true);
            // For primitive getters invoke returns the boxed value, so no converter is needed and
            // toString is used when writing.
            final Class returnType = readMethod.getReturnType();
            final Function conv = createPropertyConverter(returnType);
            final Function getter = in -> {
                try {
                    return readMethod.invoke(in);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RhomeoRuntimeException(e);
                }
            };
            // A getter's output passes through an SIS converter only for types that cannot be
            // written directly.
            if (conv == null) {
                converters[i] = getter;
            } else {
                converters[i] = getter.andThen(conv);
            }
        }
    }

    /**
     * Encodes a bean into a CSV formated line.
     * Any preceding/trailing space are trimmed out of value.
     * If a comment char or separator must appear into a column value, this value will
     * be surrounded by two double quotes.
     *
     * @param data Data object to encode.
     * @return The encoded line.
     */
    private String encode(final T data) {
        final StringBuilder builder = new StringBuilder();
        // The first column is written outside the loop so the separator only goes between values.
        // A null value leaves an empty field, so later values keep their column; three columns
        // with a null middle value give a;;c.
        Object value = getPropertyValue(data, 0);
        if (value != null) {
            builder.append(trimAndEscape(value));
        }
        for (int i = 1; i < propertyOrder.length; i++) {
            builder.append(separator);
            value = getPropertyValue(data, i);
            if (value != null) {
                builder.append(trimAndEscape(value));
            }
        }
        return builder.toString();
    }

    /**
     * Extract given instance value for property of given column index.
     *
     * @param data Instance to retrieve property.
     * @param colIndex Column index.
     * @return an Object or {@code null}.
     */
    private Object getPropertyValue(final T data, int colIndex) {
        // propertyOrder is indexed by column, and its values are property indices.
        final int pIndex = propertyOrder[colIndex];
        Object value;
        if (pIndex < 0) {
            value = null; // Property not found !
        } else {
            value = converters[pIndex].apply(data);
        }
        return value;
    }

    /**
     * Write all given data objects into encoder file, following encoder
     * separator. If a more complex syntax rule should be respected, one must
     * use @{@link CSVMapper#buildHeader() } and
     * @{@link CSVEncoder#encode(java.lang.Object) } methods.
     *
     * @param data Iterator to read data from.
     * @param replaceExisting If existing data must be replaced or not.
     * @throws IOException If output cannot be created/replaced.
     */
    public synchronized void encode(final Iterator<T> data, boolean replaceExisting) throws IOException {
        // The file is created first so the header check below can always open it.
        if (!Files.exists(target)) {
            Files.createFile(target);
        }
        boolean emptyHeader = false;
        // The existing first line decides whether a header must be written and, when appending,
        // which column order the rows follow.
        try (BufferedReader reader = Files.newBufferedReader(target, charset)) {
            String firstLine = reader.readLine();
            if (firstLine == null) {
                emptyHeader = true;
            } else if (!replaceExisting) {
                // When appending, rows must follow the existing file's column order, so the
                // mapping is rebuilt from its header. A header missing a readable property is
                // refused.
                if (!isValidHeader(firstLine)) {
                    throw new IllegalArgumentException("Given file already exists, but its header is not complient with given data type.");
                } else {
                    updatePropertyOrder(firstLine);
                }
            } else {
                // A rewritten file takes the bean's own columns: the old header may lack some
                // properties or hold unknown columns.
                updatePropertyOrder(null);
            }
        }
        // TRUNCATE_EXISTING rewrites the file; APPEND keeps its content and adds rows after it.
        try (BufferedWriter writer = Files.newBufferedWriter(target, charset, StandardOpenOption.CREATE, replaceExisting ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND)) {
            // A header is written only when the file is rewritten or was empty, so an appended
            // file never gets a second header.
            if(replaceExisting || emptyHeader) {
                writer.write(buildHeader());
            }
            while (data.hasNext()) {
                // Each row starts with a line break, so the file never ends with one and a later
                // append begins on a fresh line.
                writer.newLine();
                writer.write(encode(data.next()));
            }
        }
    }

    /**
     * Write all given data objects into encoder file, following encoder
     * separator. If a more complex syntax rule should be respected, one must
     * use @{@link CSVMapper#buildHeader() } and
     * @{@link CSVEncoder#encode(java.lang.Object) } methods.
     *
     * @param data Iterable object to read data.
     * @param replaceExisting If existing data must be replaced or not.
     * @throws IOException If output cannot be created/replaced.
     */
    public void encode(final Iterable<T> data, boolean replaceExisting) throws IOException {
        final Iterator<T> it = data.iterator();
        try {
            encode(it, replaceExisting);
        } finally {
            // Iterators holding resources are closed even if writing fails. A close failure is
            // only logged so it does not replace the write outcome.
            if (it instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) it).close();
                } catch (Exception ex) {
                 RhomeoCore.LOGGER.log(Level.WARNING, "Cannot close a resource !", ex);
                }
            }
        }
    }

    /**
     * Create a converter able to format an instance of given class into a
     * String, using the default {@link ObjectConverters} for specified class.
     *
     * @param <I> Input class.
     * @param inputType Input class.
     * @return A converter, or {@code null} if values of given class can be
     * written directly.
     */
    private <I> Function<I, String> createPropertyConverter(Class<I> inputType) {
        final Function<I, String> result;
        // These types are written through toString; any other type needs an SIS converter to
        // String.
        if (inputType.isPrimitive() || Number.class.isAssignableFrom(inputType) || CharSequence.class.isAssignableFrom(inputType) || Boolean.class.isAssignableFrom(inputType)) {
            result = null;
        } else {
            // Try to find a conversion function using SIS methods
            final Class tmpClass = Numbers.primitiveToWrapper(inputType);
            // The lookup runs once per property at construction. A null value stays null and gives
            // an empty field.
            final ObjectConverter<? super I, ? extends String> sisConverter = ObjectConverters.find(tmpClass, String.class);
            result = input -> input == null ? null : sisConverter.apply(input);
        }
        return result;
    }

    /**
     * Trim spaces and escape output value to be able to write a line of
     * adjacent values separated with the current encoder separator.
     *
     * @param input Value to write.
     * @return The trimmed value, quoted if it contains the separator or comment char.
     */
    private String trimAndEscape(final Object input) {
        String result = input.toString().trim();
        // Quotes are added only when the trimmed value holds the separator or '#'. With ';', the
        // value a;"b" becomes "a;""b""". A value with quotes but neither char is written
        // unchanged.
        if (result.contains(String.valueOf(separator)) || result.contains(String.valueOf(COMMENT_CHAR))) {
            // The capacity covers the two added quotes; doubled inner quotes grow it beyond that.
            final StringBuilder builder = new StringBuilder(result.length() + 2);
            builder.append('"')
                    .append(DOUBLE_QUOTE.matcher(result).replaceAll(DOUBLE_QUOTE_REPLACEMENT));
            builder.append('"');
            result = builder.toString();
        }
        return result;
    }
}
