/*
 * Reads and writes sets of additional values in a directory; a write reports success as a boolean.
 */
package fr.valdetia.rhomeo.api.result;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public interface AdditionalValueMapper {
    Set<AdditionalValue> readValues(Path dir) throws IOException;
    boolean writeValues(Path dir, Set<AdditionalValue> set) throws IOException;
}
