/*
 * Stores data contexts, one per pair of site name and protocol name, as a JSON array in the file
 * at RhomeoCore.DATA_CONTEXT_SITE_PATH. Every method reads the whole array through getContexts and
 * changes it in memory. When anything changed, it writes the whole array back with the shared
 * Jackson ObjectMapper. A missing file reads as an empty array.
 */
package fr.valdetia.rhomeo.core.data;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valdetia.rhomeo.api.data.DataContext;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.Site;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.core.util.SerializableDataContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.sis.util.ArgumentChecks;
import org.springframework.stereotype.Component;

@Component
public class DataContextManager {

    /**
     * Reused for every read and write; reads produce SerializableDataContext arrays.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Converts the context, then replaces the stored one with the same protocol and site names or
     * else appends it. For example, three stored contexts with no match become four.
     */
    public void writeDataContext(DataContext dc) throws IOException {
        SerializableDataContext[] contexts = getContexts();

        final SerializableDataContext srDataContext = SerializableDataContext.fromDataContext(dc);
        boolean found = false;
        for (int i = 0 ; i < contexts.length ;i++) {
            SerializableDataContext candidate = contexts[i];
            if (candidate.protocolName.equals(srDataContext.protocolName) && candidate.siteName.equals(srDataContext.siteName)) {
                found = true;
                contexts[i] = srDataContext;
                break;
            }
        }

        if (!found) {
            contexts = Arrays.copyOf(contexts, contexts.length+1);
            contexts[contexts.length-1] = srDataContext;
        }

        final Path contextsPath = RhomeoCore.DATA_CONTEXT_SITE_PATH;
        if(Files.notExists(contextsPath)){
            Files.createFile(contextsPath);
        }

        // Files.newBufferedWriter truncates on open by default, so the written array replaces the
        // old content.
        try(final BufferedWriter writer = Files.newBufferedWriter(contextsPath, StandardCharsets.UTF_8)){
            jsonMapper.writeValue(writer, contexts);
        }
    }

    /**
     * Returns the stored context whose site and protocol names both match, or null when none does;
     * null arguments are rejected by ArgumentChecks before the file is read.
     */
    public SerializableDataContext loadContext(final Site site, final Protocol protocol) throws IOException {
        ArgumentChecks.ensureNonNull("Site", site);
        ArgumentChecks.ensureNonNull("Protocol", protocol);

        final SerializableDataContext[] contexts = getContexts();
        for (SerializableDataContext context : contexts) {
            if (context.siteName.equals(site.getName()) && context.protocolName.equals(protocol.getName())) {
                return context;
            }
        }
        return null;
    }

    /**
     * A missing file yields an empty array, so callers work unchanged before the first write.
     */
    private SerializableDataContext[] getContexts() throws IOException {
        final Path contextsPath = RhomeoCore.DATA_CONTEXT_SITE_PATH;
        if (Files.notExists(contextsPath)) {
            return new SerializableDataContext[0];
        } else {
            try (BufferedReader reader = Files.newBufferedReader(contextsPath, StandardCharsets.UTF_8)) {
                return jsonMapper.readValue(reader, SerializableDataContext[].class);
            }
        }
    }

    /**
     * Removes every context for the site name, and rewrites the file only if the array got
     * shorter.
     */
    public void removeReferencesForSite(final String siteName) throws IOException {
        final SerializableDataContext[] contexts = getContexts();
        if(contexts.length == 0){
            return;
        }

        final List<SerializableDataContext> finalContexts = Stream.of(contexts)
                .filter(context -> !context.siteName.equals(siteName))
                .collect(Collectors.toList());

        if(contexts.length != finalContexts.size()) {
            final Path contextsPath = RhomeoCore.DATA_CONTEXT_SITE_PATH;
            try (final BufferedWriter writer = Files.newBufferedWriter(contextsPath, StandardCharsets.UTF_8)) {
                jsonMapper.writeValue(writer, finalContexts.toArray());
            }
        }
    }

    /**
     * Renames the site in matching contexts in place; the file is rewritten only when at least one
     * context matched oldName.
     */
    public void updateReferencesSiteName(final String oldName, final String newName) throws IOException {
        final SerializableDataContext[] contexts = getContexts();
        if(contexts.length == 0){
            return;
        }

        boolean aChange = false;
        final List<SerializableDataContext> finalContexts = new ArrayList<>();
        for(SerializableDataContext context : contexts){
            if(context.siteName.equals(oldName)){
                aChange = true;
                context.siteName = newName;
            }
            finalContexts.add(context);
        }

        if(aChange){
            final Path contextsPath = RhomeoCore.DATA_CONTEXT_SITE_PATH;
            try (final BufferedWriter writer = Files.newBufferedWriter(contextsPath, StandardCharsets.UTF_8)) {
                jsonMapper.writeValue(writer, finalContexts.toArray());
            }
        }
    }
}
