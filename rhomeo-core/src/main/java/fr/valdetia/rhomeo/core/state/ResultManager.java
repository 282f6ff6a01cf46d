/*
 * Saves and restores the session's computed indices for the RESULT workflow step as a JSON array
 * in `results.json`, plus an optional `additional` directory written and read by pluggable
 * mappers. `init` builds a Jackson mapper whose custom serializer writes each Index as an object
 * with an optional location, then year, SPI name and value. Its deserializer rebuilds each Index
 * through the IndexSpi of that name, matching the location against the session's tracking points.
 * StateManager first hands over a backup folder, then calls `startSaving` when the step begins,
 * which runs `writeResults` on StateManager's shared pool. `restoreStep` reads the same files back
 * into the session, and returns false while no folder is set.
 */
package fr.valdetia.rhomeo.core.state;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.result.AdditionalValueMapper;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;
import fr.valdetia.rhomeo.api.result.TrackingPointIndex;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.geotoolkit.nio.IOUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResultManager implements StepStateManager {

    /** File where results are saved. */
    private static final String RESULT_FILE = "results.json";
    /** Directory where additional values are saved. */
    private static final String ADDITIONAL_VALUE_DIR = "additional";

    @Autowired
    private Session session;

    @Autowired
    private StateManager manager;

    /**
     * Optional dependency: left null when no AdditionalValueMapper bean exists, which is why every
     * use checks for both null and empty.
     */
    @Autowired(required = false)
    private Set<AdditionalValueMapper> avMappers;

    /** The backup folder that is associated to this manager. */
    private Path target;

    /**
     * Result of the latest save task, kept so that a newer save can cancel one that is still
     * running.
     */
    private Future writeState;

    /** The mapper that contains the custom index serializer and deserializer. */
    private ObjectMapper mapper;

    /**
     * Spring calls this with every IndexSpi bean, and the mapper must exist before any read or
     * write. SPIs are keyed by name, so a later SPI with a duplicate name replaces the earlier
     * one.
     */
    @Autowired
    void init(final List<IndexSpi> spis){
        final HashMap<String, IndexSpi> spiMap = new HashMap<>(spis.size());
        for (IndexSpi spi : spis) {
            spiMap.put(spi.getName(), spi);
        }

        final SimpleModule mod = new SimpleModule("Index SPI");
        mod.addSerializer(new JsonSerializer<Index>() {

            @Override
            public Class<Index> handledType() {
                return Index.class;
            }

            @Override
            public void serialize(Index value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
                if(value.getSpi() == null){
                    return; //on ne sait pas stocker cet index
                }
                // Field order matters: the deserializer below reads tokens by position, so
                // location (tracking-point indices only), year, spi and value must stay in this
                // sequence.
                jgen.writeStartObject();
                if (value instanceof TrackingPointIndex) {
                    jgen.writeStringField("location", ((TrackingPointIndex) value).getPoint().getName());
                }
                jgen.writeNumberField("year", value.getYear());
                jgen.writeStringField("spi", value.getSpi().getName());
                jgen.writeObjectField("value", value.getValue());
                jgen.writeEndObject();
            }
        });

        mod.addDeserializer(Index.class, new JsonDeserializer<Index>() {

            // Walks tokens positionally. For {"location":"P","year":3,"spi":"S","value":1.5}:
            // location is read, the parser lands on the year name, `nextIntValue` gives 3, then
            // "S", then it moves to the value name and onto 1.5. Without location, the first name
            // is already "year" and the same steps follow.
            @Override
            public Index deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
                //position après le start object
                jp.nextToken();
                String location;
                if ("location".equals(jp.getCurrentName())) {
                    location = jp.nextTextValue();
                    jp.nextToken();
                } else {
                    location = null;
                }
                // Yields 0 if the next token is not an integer.
                final int year = jp.nextIntValue(0);
                jp.nextToken();
                final String strSpi = jp.nextTextValue();
                jp.nextToken();
                jp.nextToken(); //déplacement sur le champ value
                // A value that is not a number (NaN) is written as text.
                final Number value = jp.currentToken() == JsonToken.VALUE_STRING ? Double.valueOf(jp.getText()) : jp.getNumberValue();
                // Leaves the parser on END_OBJECT, where Jackson expects a deserializer to stop.
                jp.nextToken(); //déplacement sur la fin de l'objet Index

                // An unknown SPI name yields a null element in the array that `restoreStep` reads.
                final IndexSpi spi = spiMap.get(strSpi);
                if (spi != null) {
                    Object entity = null;
                    // Matches a tracking point on both year and name. If none matches, entity
                    // stays null and is passed to `createIndex` as is.
                    if (location != null) {
                        for (final TrackingPoint tp : (List<TrackingPoint>) session.getDataset().getTrackingPoints()) {
                            if (tp.getYear() == year && location.equals(tp.getName())) {
                                entity = tp;
                                break;
                            }
                        }
                    } else {
                        // Without a location, the entity is the year itself, boxed as an Integer.
                        entity = year;
                    }
                    return spi.createIndex(value, entity);
                }
                return null;
            }

        });

        mapper = new ObjectMapper();
        mapper.registerModule(mod);
    }

    @Override
    public void setBackupFolder(Path toWriteInto) {
        // A null folder makes `restoreStep` return false.
        this.target = toWriteInto;
    }

    @Override
    public WorkflowStep getStep() {
        return WorkflowStep.RESULT;
    }

    @Override
    public void startSaving() {
        if (writeState != null && !writeState.isDone()) {
            writeState.cancel(true);
        }
        writeState = manager.threadPool.submit(() -> {
            try {
                return writeResults();
            } catch (Exception e) {
                StateManager.LOGGER.log(Level.WARNING, "Cannot save results.", e);
                throw e;
            }
        });
    }

    @Override
    public void stopSaving() {
        // Nothing to do
    }

    @Override
    public boolean restoreStep() {
        final Path file;
        if (target != null && Files.isReadable(file = target.resolve(RESULT_FILE))) {
            try (final BufferedReader r = Files.newBufferedReader(file)) {
                final Index[] read = mapper.readValue(r, Index[].class);
                session.setResults(new HashSet<>(Arrays.asList(read)));
            } catch (Exception e) {
                StateManager.LOGGER.log(Level.WARNING, "Cannot restore results.");
                return false;
            }

            if (avMappers != null && !avMappers.isEmpty()) {
                final Path avDir = target.resolve(ADDITIONAL_VALUE_DIR);

                try {
                    if (Files.exists(avDir)) {
                        // This local `mapper` shadows the JSON mapper field. The first
                        // AdditionalValueMapper returning a non-empty set supplies the values, and
                        // later mappers are not asked.
                        for (final AdditionalValueMapper mapper : avMappers) {
                            final Set read = mapper.readValues(avDir);
                            if (!read.isEmpty()) {
                                session.getAdditionalValues().addAll(read);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    StateManager.LOGGER.log(Level.WARNING, "Cannot restore additional results.");
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Writes nothing and returns false when there are no results. Otherwise it serializes to a
     * temp file in the same folder, then moves it over `results.json`, so the old file is replaced
     * only by a fully written one.
     */
    boolean writeResults() throws IOException {
        final Set<Index> results = session.getResults();
        if (results != null && !results.isEmpty()) {
            final Path tmpFile = Files.createTempFile(target, "results", ".tmp");
            try {
                try (BufferedWriter w = Files.newBufferedWriter(tmpFile, StandardCharsets.UTF_8)) {
                    mapper.writeValue(w, results);
                }
                Files.move(tmpFile, target.resolve(RESULT_FILE), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Left only when writing or moving failed.
                Files.deleteIfExists(tmpFile);
            }

            // Additional values are written only alongside a successful results write, and only
            // when there are mappers and values.
            if (avMappers != null && !avMappers.isEmpty() && !session.getAdditionalValues().isEmpty()) {
                final Path tmpDir = Files.createTempDirectory(target, ADDITIONAL_VALUE_DIR);

                for (AdditionalValueMapper avMapper : avMappers) {
                    // The first mapper accepting the values wins, and its temp directory replaces
                    // the "additional" directory, whose former content is removed first.
                    if (avMapper.writeValues(tmpDir, session.getAdditionalValues())) {
                        IOUtilities.deleteRecursively(target.resolve(ADDITIONAL_VALUE_DIR));
                        Files.move(tmpDir, target.resolve(ADDITIONAL_VALUE_DIR), StandardCopyOption.REPLACE_EXISTING);
                        break;
                    }
                }
            }
            // True once results are saved, whether or not a mapper accepted the additional values.
            return true;
        }
        return false;
    }

}
