package fr.valdetia.rhomeo.core;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.sis.util.Numbers;
import org.apache.sis.util.ObjectConverter;
import org.apache.sis.util.ObjectConverters;
import org.geotoolkit.util.collection.CloseableIterator;

/**
 * A basic Comma-Separated Values file reader (CSV format).
 *
 * <ul>
 * <li>Comma (or any other char) is used as value separator</li>
 * <li>Columns names must be put as the first line of file</li>
 * <li>Any trailing or preceding spaces are trimmed from values.</li>
 * <li>If a value contains one of {@link #COMMENT_CHAR} or current separator,
 * value must begin and end with a double quote, e.g. : "Text with , inside".</li>
 * <li>If a value contains double quotes, contained value must be duplicated, e.g.
 * "Un libellé ""bien spécifique""".</li>
 * </ul>
 *
 * @see CSVEncoder
 * @param <T> Bean
 */
public class CSVDecoder<T> extends CSVMapper<T> {

    /**
     * Used by unescape to turn each pair of quotes inside a quoted value back into one quote.
     */
    static final Pattern DOUBLED_DOUBLE_QUOTE = Pattern.compile("\"\"");
    static final String DOUBLE_QUOTE_REPLACEMENT = "\"";
    /**
     * Property setters.
     */
    private final BiConsumer<T, String>[] propertySetters;

    /**
     * Creates a new CSV file decoder from a given file path, considering default column separator.
     *
     * @see Files#exists(java.nio.file.Path, java.nio.file.LinkOption...)
     * @see #DEFAULT_SEPARATOR
     * @param inputFile A not {@code null} path to a file to read.
     * @param beanClass A java Bean class.
     * @throws IOException If inputFile do not exists or cannot be read.
     * @throws IntrospectionException If methods extracting of introspection on
     * given bean classes fails.
     */
    public CSVDecoder(Path inputFile, Class<T> beanClass) throws IOException, IntrospectionException {
        this(inputFile, beanClass, null);
    }

    /**
     * Creates a new CSV file decoder from a given file path with given
     * encoding.
     *
     * @see Files#exists(java.nio.file.Path, java.nio.file.LinkOption...)
     * @see #DEFAULT_SEPARATOR
     * @param inputFile A not {@code null} path to a file to read.
     * @param beanClass A java Bean class.
     * @param fileEncoding Given file encoding.
     * @throws IOException If inputFile do not exists or cannot be read.
     * @throws IntrospectionException If methods extracting of introspection on
     * given bean classes fails.
     */
    public CSVDecoder(Path inputFile, Class<T> beanClass, Charset fileEncoding) throws IOException, IntrospectionException {
        this(inputFile, beanClass, fileEncoding, null);
    }

    /**
     * Creates a new CSV file decoder from a given file path with given
     * encoding.
     *
     * @see Files#exists(java.nio.file.Path, java.nio.file.LinkOption...)
     * @see #DEFAULT_SEPARATOR
     * @param inputFile A not {@code null} path to a file to read.
     * @param beanClass A java Bean class.
     * @param fileEncoding Given file encoding.
     * @param ignorableProperties A list of properties allowed to be in header
     * but not in bean.
     * @throws IOException If inputFile do not exists or cannot be read.
     * @throws IntrospectionException If methods extracting of introspection on
     * given bean classes fails.
     */
    public CSVDecoder(Path inputFile, Class<T> beanClass, Charset fileEncoding, Set<String> ignorableProperties) throws IOException, IntrospectionException {
        this(inputFile, beanClass, null, fileEncoding, ignorableProperties);
    }

    /**
     * Creates a new CSV file decoder from a given file path with given
     * encoding.
     *
     * @see Files#exists(java.nio.file.Path, java.nio.file.LinkOption...)
     * @param inputFile A not {@code null} path to a file to read.
     * @param beanClass A java Bean class.
     * @param separator Multi-fields separator. If a coma or {@link #COMMENT_CHAR}
     *  must be used in a value, it must be surrounded by two double quotes.
     * @param fileEncoding Given file encoding.
     * @param ignorableProperties A list of properties allowed to be in header
     * but not in bean.
     * @throws IOException If inputFile do not exists or cannot be read.
     * @throws IntrospectionException If methods extracting of introspection on
     * given bean classes fails.
     */
   public CSVDecoder(Path inputFile, Class<T> beanClass, Character separator, Charset fileEncoding, Set<String> ignorableProperties) throws IOException, IntrospectionException {
        super(inputFile, beanClass, separator, fileEncoding, ignorableProperties);

        if (!Files.isReadable(inputFile)) { throw new IOException("Given file is not readable : " + inputFile.toString()); }

        // Setters are indexed like the bean's property descriptors, which is the index space
        // stored as values in propertyOrder.
        final PropertyDescriptor[] pDescriptors = beanInfo.getPropertyDescriptors();
        propertySetters = new BiConsumer[pDescriptors.length];
        for (int i = 0; i < pDescriptors.length; i++) {
            final PropertyDescriptor p = pDescriptors[i];
            final Method writeMethod = p.getWriteMethod();
            // Every bean property needs a setter. One read-only property makes the class unusable
            // for decoding, and this fails at construction instead of on the first line.
            if (writeMethod == null) {
                throw new IllegalArgumentException("Property " + p.getName()
                        + " from class " + beanClass.getCanonicalName() + "is not writable.");
            }
            writeMethod.setAccessible(true);
            final Class propertyType = p.getPropertyType();
            // The converter is looked up once per property here, not once per value. Null means
            // the property takes the string as is.
            final Function<String, ?> conv = createPropertyConverter(propertyType);
            @SuppressWarnings("unchecked")
            final BiConsumer<T, Object> setter = (pojo, value) -> {
                try {
                    writeMethod.invoke(pojo, value);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Reflection failures are wrapped unchecked so the lambda fits BiConsumer.
                    // decodeLine catches them and reports the line and the value.
                    throw new RhomeoRuntimeException(e);
                }
            };
            if (conv == null) {
                // A raw cast is needed because a CharSequence property receives the unescaped
                // String directly.
                propertySetters[i] = (BiConsumer<T, String>) (BiConsumer) setter;
            } else {
                @SuppressWarnings("unchecked")
                final BiConsumer<T, String> setterConv = (pojo, strValue) -> {
                    setter.accept(pojo, conv.apply(strValue));
                };
                propertySetters[i] = setterConv;
            }
        }
    }

    /**
     * Decodes a single line, following already extracted column separators.
     * Unescape value if contained between double quotes.<br/>
     * Ignore any following comment (preceded by a '#' char)
     *
     * @param line A not {@code null} line to split.
     * @param lineNumber Line number of given {@code line}, for reporting
     * purpose.
     * @return The decoded bean, or {@code null} if the line holds no value.
     * @throws InstantiationException If data type cannot be instantiated.
     * @throws IllegalAccessException If data type cannot be accessed.
     * @throws IOException If decoding goes wrong.
     */
    private T decodeLine(String line, int lineNumber) throws InstantiationException, IllegalAccessException, IOException {
        // Values are matched to columns by position, so an empty field between two separators
        // still takes its own column index.
        final List<CharBuffer> groups = splitByProperty(line);
        // A blank or whitespace-only line gives no groups. Callers skip it rather than adding a
        // bean with default values.
        if (groups.isEmpty()) {
            return null; // If this line is considered empty, exit without performing any oprtation
        }
        final T newInstance = dataType.newInstance();

        for (int i = 0; i < groups.size(); i++) {
            final CharBuffer buffer = groups.get(i);
            try {
                // An empty field leaves the bean's default value, and a column with no matching
                // property (-1) is ignored. A line with more values than header columns overruns
                // propertyOrder and is reported like any conversion error.
                if (buffer.hasRemaining() && propertyOrder[i] >= 0) {
                    propertySetters[propertyOrder[i]].accept(newInstance, unescape(buffer));
                }
            } catch (Exception e) {
                // This always throws, turning the failure into an IOException that names the line,
                // the column index and the raw value.
                throwWithDescription(lineNumber, i, buffer, e);
            }
        }
        return newInstance;
    }

    /**
     * Reads file content and build a list of all values following CSV file
     * format.
     *
     * @return A not {@code null} list of decoded beans.
     * @throws IOException If data cannot be read
     * @throws InstantiationException If data type cannot be instantiated
     * @throws IllegalAccessException If data type cannot be accessed.
     */
    public List<T> decode() throws IOException, InstantiationException, IllegalAccessException {
        final List<T> result;
        try (final BufferedReader reader = Files.newBufferedReader(target, charset)) {
            // Leading blank and comment lines are skipped, as in the constructor.
            String line = readHeader(reader);
            if (line == null) {
                // Empty file, nothing to return.
                return new ArrayList<>();
            }

            // Map columns from file header.
            updatePropertyOrder(line);

            result = new ArrayList<>();
            // Data lines are numbered from 1 here, without counting the header.
            int lineCount = 1;
            while ((line = reader.readLine()) != null) {
                final T read = decodeLine(line, lineCount++);
                if (read != null) {
                    result.add(read);
                }
            }
        }
        return result;
    }

    /**
     * Creates a closeable iterator to read source file and decode lines as data
     * type required values. The file must be closed by calling its
     * {@link CloseableIterator#close()} method.
     *
     * @return An iterator on file data.
     */
    public CloseableIterator<T> decodeLazy() {
        // The reader is opened lazily on the first hasNext, so the file is only touched once
        // iteration starts. close must be called even if iteration stops early.
        return new CloseableIterator<T>() {

            BufferedReader fileReader;
            T next;
            int lineCount = 0;

            @Override
            public boolean hasNext() {
                // hasNext returns the same answer while a decoded bean is waiting; only next()
                // clears it.
                if (next == null) {
                    try {
                        if (fileReader == null) {
                            fileReader = Files.newBufferedReader(target, charset);

                            // The header counts as line 1, so the numbers passed to decodeLine
                            // match the file's line numbers.
                            String header = readHeader(fileReader);
                            lineCount++;
                            if (header == null) {
                                return false;
                            }
                            updatePropertyOrder(header);
                        }
                        // Reading continues until a line decodes to a bean, so blank lines never
                        // end the iteration early.
                        while (next == null) {
                            String line = fileReader.readLine();
                            if (line == null) {
                                break;
                            }
                            next = decodeLine(line, ++lineCount);
                        }
                    } catch (IOException e) {
                        // IOException, including value errors raised by throwWithDescription,
                        // becomes unchecked to fit the Iterator contract.
                        throw new RhomeoRuntimeException(e.getMessage(), e);
                    } catch (InstantiationException | IllegalAccessException ex) {
                        // Instantiation failures end the iteration with an error, so a caller
                        // never takes the lines read so far for the whole file.
                        RhomeoCore.LOGGER.log(Level.WARNING, "Cannot set output properties.", ex);
                        throw new RhomeoRuntimeException(ex.getMessage(), ex);
                    }
                }

                // False if there is nothing more to read.
                return next != null;
            }

            @Override
            public T next() {
                if (next == null) {
                    throw new IllegalStateException("No more element available !");
                }

                // Release the returned value so that the next call to hasNext reads a new one.
                try {
                    return next;
                } finally {
                    next = null;
                }
            }

            @Override
            public void close() {
                // Does nothing when iteration never started.
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ex) {
                        RhomeoCore.LOGGER.log(Level.WARNING, "A reader cannot be closed on file " + target.toString(), ex);
                    }
                }
            }

            @Override
            protected void finalize() throws Throwable {
                // Last-resort close for iterators dropped without calling close.
                super.finalize();
                close();
            }
        };
    }

    /**
     * Split given line into multiple values, following decoder separator.
     * Comment starting with '#' char are ignored.
     * Double quotes are used to contain value containing separator or '#' char,
     * but quotes are replaced inside value by two double quotes.<br/>
     * Skip spaces preceding values.
     *
     * @param line A non-null text line.
     * @return The values found in the line, possibly empty.
     */
    private List<CharBuffer> splitByProperty(String line) {
        // wrap gives position 0, so the absolute indices used below match positions in the line.
        final CharBuffer cLine = CharBuffer.wrap(line);
        final ArrayList<CharBuffer> groups = new ArrayList<>();
        int lastGroup = cLine.position();
        int end = cLine.limit();
        boolean escapeMode = false;
        for (int i = cLine.position(); i < cLine.limit(); i++) {
            final char c = cLine.get(i);
            // A quote toggles quoting, and a doubled quote toggles twice, so separators inside a
            // quoted value stay part of it. With ';', the line "x;y";z gives two groups: "x;y" and
            // z.
            if (c == '"') {
                escapeMode = !escapeMode;
            } else if (!escapeMode) {
                // Quotes are kept in the group; unescape strips them later.
                if (c == separator) {
                    groups.add(cLine.subSequence(lastGroup, i));
                    lastGroup = i + 1;
                } else if (Character.isWhitespace(c) && i == lastGroup) {
                    // Skip spaces at beginning of value only.
                    lastGroup++;
                } else if (c == COMMENT_CHAR) {
                    // There is a comment after decoded data in this line, ignore it.
                    end = i;
                    break;
                }
            }
        }
        // The last value has no separator after it and ends before any comment. A trailing
        // separator or trailing spaces add no empty group, so such a line yields one value fewer
        // than its separators suggest.
        if (lastGroup < end) {
            groups.add(cLine.subSequence(lastGroup, end));
        }
        return groups;
    }

    /**
     * If given char sequence is surrounded by double quotation marks, this
     * method remove them and unescape inner content by replacing duplicate
     * occurrence of two quote by one single quote.
     *
     * @param input A non-null char sequence
     *
     * @return An unescaped string, or the input content unchanged if it is not
     * surrounded by double quotes.
     */
    private String unescape(CharBuffer input) {
        if (!input.hasRemaining()) {
            return "";
        }
        // Only values quoted at both ends are unescaped: "a ""b""" becomes a "b". A lone quote or
        // an empty quoted pair yields an empty string.
        if (input.get(input.position()) == '"' && input.get(input.limit() - 1) == '"') {
            if (input.remaining() < 3) {
                return "";
            } else {
                // subSequence is relative to the buffer position, which is not zero for a group,
                // so 1 and remaining()-1 drop exactly the outer quotes.
                return DOUBLED_DOUBLE_QUOTE
                        .matcher(input.subSequence(1, input.remaining() - 1))
                        .replaceAll(DOUBLE_QUOTE_REPLACEMENT);
            }
        } else {
            // Unquoted values keep their trailing spaces; the split only skipped the leading ones.
            return input.toString();
        }
    }

    /**
     * Create a converter able to parse a String into requested output class
     * instance. If no specific converter is found, use the default
     * {@link ObjectConverters} for specified primitive class.
     *
     * @param inputType Requested output class.
     * @return A converter to transform a String into an instance of given class,
     * or {@code null} if given class accepts a String as is.
     */
    private Function<String, ?> createPropertyConverter(Class inputType) {
        // Any CharSequence type, String included, receives the raw text.
        if (CharSequence.class.isAssignableFrom(inputType)) {
            return null; // No conversion required
        }
        final Function<String, ?> result;
        // Wrapper and primitive types are tested separately because isAssignableFrom never links a
        // primitive to its wrapper. Empty text, which only arrives from a quoted empty value,
        // makes wrapper valueOf calls fail (Boolean gives false). Primitives, which cannot hold
        // null, get 0, NaN or '?' instead.
        if (Boolean.class.isAssignableFrom(inputType)) {
            result = input -> Boolean.valueOf(input);
        } else if (boolean.class.isAssignableFrom(inputType)) {
            result = input -> Boolean.parseBoolean(input);
        } else if (Character.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? null : input.charAt(0);
        } else if (char.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? '?' : input.charAt(0);
        } else if (Byte.class.isAssignableFrom(inputType)) {
            result = input -> Byte.valueOf(input);
        } else if (byte.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? (byte) 0 : Byte.parseByte(input);
        } else if (Short.class.isAssignableFrom(inputType)) {
            result = input -> Short.valueOf(input);
        } else if (short.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? (short) 0 : Short.parseShort(input);
        } else if (Integer.class.isAssignableFrom(inputType)) {
            result = input -> Integer.valueOf(input);
        } else if (int.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? 0 : Integer.parseInt(input);
        } else if (Long.class.isAssignableFrom(inputType)) {
            result = input -> Long.valueOf(input);
        } else if (long.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? 0l : Long.parseLong(input);
        } else if (Float.class.isAssignableFrom(inputType)) {
            result = input -> Float.valueOf(input);
        } else if (float.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? Float.NaN : Float.parseFloat(input);
        } else if (Double.class.isAssignableFrom(inputType)) {
            result = input -> Double.valueOf(input);
        } else if (double.class.isAssignableFrom(inputType)) {
            result = input -> input == null || input.isEmpty() ? Double.NaN : Double.parseDouble(input);
        } else {
            // Try to find a conversion function using SIS methods
            final Class tmpClass = Numbers.primitiveToWrapper(inputType);
            // The SIS lookup runs once here, on the wrapper type. Empty text gives null without
            // calling the converter.
            final ObjectConverter<? super String, ?> sisConverter = ObjectConverters.find(String.class, tmpClass);
            result = input -> input == null || input.isEmpty() ? null : sisConverter.apply(input);
        }
        return result;
    }
}
