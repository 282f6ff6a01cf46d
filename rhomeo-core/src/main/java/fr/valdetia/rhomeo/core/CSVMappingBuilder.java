package fr.valdetia.rhomeo.core;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Mutable builder. The fields are package-visible so that TypedCSVMappingBuilder can copy them.
 * The separator defaults to ';', and target and charset stay null until they are set.
 */
public class CSVMappingBuilder {
    Path target;
    Charset charset;
    char separator = ';';

    /**
     * Provide the path that should be mapped by produced {@link CSVEncoder} and
     * {@link CSVDecoder} instance.
     *
     * @param target path of a file, if given path is a directory, an exception
     * is thrown.
     * @return This builder, usefull for method chaining.
     */
    public CSVMappingBuilder forPath(final Path target) {
        // Only a path that is already a directory is rejected. A path that does not exist yet
        // passes this check.
        if (Files.isDirectory(target)) {
            throw new IllegalArgumentException("Provided path is a directory !");
        }
        this.target = target;
        return this;
    }

    /**
     * Define the encoding this encoder/decoder should use.
     *
     * @param charset an encoding.
     * @return This builder, usefull for method chaining.
     */
    public CSVMappingBuilder withEncoding(final Charset charset) {
        this.charset = charset;
        return this;
    }

    /**
     * Define which character is used to separate values in CSV line.
     *
     * @param separator CSV delimiter.
     * @return This builder, usefull for method chaining.
     */
    public CSVMappingBuilder withSeparator(char separator) {
        this.separator = separator;
        return this;
    }

    /**
     * Generate a type mapped builder usable to acquire typed CSV coder.
     *
     * @param <T> the type to map.
     * @param dataType the type to map.
     * @return A new builder usable only for this type, with configuration from
     * this builder.
     */
    public <T> TypedCSVMappingBuilder<T> forType(Class<T> dataType) {
        // The typed builder copies the settings held at this moment, so later changes to this
        // builder do not reach it.
        return new TypedCSVMappingBuilder<>(this, dataType);
    }
}
