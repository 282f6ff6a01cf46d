/*
 * Stores and loads Value rows as a UTF-8 CSV file named speciesPerIndicatorValue.csv inside a
 * given folder, using the core CSV encoder and decoder driven by the Value class. Reading a folder
 * without a readable file gives an empty set, and writing only happens when the set holds Value
 * objects.
 */
package fr.valdetia.rhomeo.protocol.p02.additional;

import fr.valdetia.rhomeo.api.result.AdditionalValue;
import fr.valdetia.rhomeo.api.result.AdditionalValueMapper;
import fr.valdetia.rhomeo.core.CSVDecoder;
import fr.valdetia.rhomeo.core.CSVEncoder;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ValueMapper implements AdditionalValueMapper {

    private static final String FILE_NAME = "speciesPerIndicatorValue.csv";
    
    
    @Override
    public Set<AdditionalValue> readValues(Path folder) throws IOException {
        final Path file = getTargetFile(folder);
        // A missing or unreadable file is not an error; an empty set is returned instead.
        if (Files.isReadable(file)) {
            try {
                // Decoded rows go into a HashSet, so rows with the same year and name collapse
                // into one.
                return new HashSet<>(new CSVDecoder(file, Value.class, StandardCharsets.UTF_8).decode());
            } catch (IntrospectionException | ReflectiveOperationException ex) {
                // Reflection failures from the decoder are rethrown as IOException to fit the
                // interface signature.
                throw new IOException(ex);
            }
        }
        return Collections.EMPTY_SET;
    }

    @Override
    public boolean writeValues(Path folder, Set<AdditionalValue> toWrite) throws IOException {
        // Only the first element's type is checked. A null set, an empty set or one starting with
        // another kind of value returns false and writes nothing.
        if (toWrite != null && !toWrite.isEmpty() && toWrite.iterator().next() instanceof Value) {
            try {
                // The file path is resolved the same way as in getTargetFile.
                new CSVEncoder(folder.resolve(FILE_NAME), Value.class, StandardCharsets.UTF_8).encode(toWrite, true);
                return true;
            } catch (IntrospectionException ex) {
                throw new IOException(ex);
            }
        }
        return false;
    }

    private Path getTargetFile(Path folder) {
        return folder.resolve(FILE_NAME);
    }
    
}
