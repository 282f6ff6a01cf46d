/*
 * Replacement for org.geotoolkit.nio, which no registry serves: only what the program calls.
 */
package org.geotoolkit.nio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers.
 */
public final class IOUtilities {

    private IOUtilities() {
    }

    /**
     * Deletes a file or a folder with all its content. A missing path is left alone.
     */
    public static void deleteRecursively(final Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        final List<Path> all;
        try (Stream<Path> walk = Files.walk(path)) {
            all = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : all) {
            Files.delete(p);
        }
    }

    /**
     * @return The direct children of a folder.
     */
    public static Iterable<Path> listChildren(final Path folder) throws IOException {
        try (Stream<Path> children = Files.list(folder)) {
            return children.collect(Collectors.toCollection(ArrayList::new));
        }
    }
}
