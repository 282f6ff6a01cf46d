/*
 * Jackson deserializer that builds a Version from the current token's text. It returns null,
 * without calling the Version constructor, when the text is null or empty.
 */
package fr.valdetia.rhomeo.core.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import fr.valdetia.rhomeo.api.Version;

import java.io.IOException;

public class VersionDeserializer extends StdDeserializer<Version> {

    public VersionDeserializer() {
        super(Version.class);
    }

    @Override
    public Version deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        String text = jp.getText();
        if (text != null && !text.isEmpty()) {
            return new Version(text);
        } else {
            return null;
        }
    }
}
