/*
 * Builds CSV encoders and decoders bound to one data type. It starts from the path, encoding and
 * separator copied out of a CSVMappingBuilder, collects property names to skip, and passes them
 * all to each new CSVEncoder or CSVDecoder. The overridden setters return this typed builder, so
 * chaining still works after forType.
 */
package fr.valdetia.rhomeo.core;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashSet;

public class TypedCSVMappingBuilder<T> extends CSVMappingBuilder {

    private final Class<T> type;
    private final HashSet<String> ignorable = new HashSet<>();

    /**
     * Create a type locked builder initialized with the given configuration.
     *
     * @param builder the default configuration for this builder.
     * @param type the type to map.
     */
    public TypedCSVMappingBuilder(final CSVMappingBuilder builder, final Class<T> type) {
        // The settings are copied once here, so later changes to the source builder do not reach
        // this one.
        this.target = builder.target;
        this.charset = builder.charset;
        this.separator = builder.separator;
        this.type = type;
    }

    public TypedCSVMappingBuilder<T> setIgnorable(String propertyName) {
        // Names are trimmed first, so null or blank names are dropped and repeated names are
        // stored once.
        if (propertyName != null && !(propertyName = propertyName.trim()).isEmpty()) {
            ignorable.add(propertyName);
        }
        return this;
    }

    public final CSVEncoder<T> acquireEncoder() throws IOException, IntrospectionException {
        return new CSVEncoder<>(target, type, Character.valueOf(separator), charset, ignorable);
    }

    public final CSVDecoder<T> acquireDecoder() throws IOException, IntrospectionException {
        return new CSVDecoder<>(target, type, Character.valueOf(separator), charset, ignorable);
    }

    @Override
    public TypedCSVMappingBuilder withSeparator(char separator) {
        // The parent sets the field, and returning this keeps the typed builder in the chain.
        super.withSeparator(separator);
        return this;
    }

    @Override
    public TypedCSVMappingBuilder withEncoding(final Charset charset) {
        super.withEncoding(charset);
        return this;
    }

    @Override
    public TypedCSVMappingBuilder forPath(final Path target) {
        // The parent still throws IllegalArgumentException for a directory before the path is
        // stored.
        super.forPath(target);
        return this;
    }
}
