/*
 * Jackson deserializer that turns the current token's text into a ZonedDateTime. It uses whatever
 * String-to-ZonedDateTime converter the Apache SIS ObjectConverters registry returns, looked up
 * once in the constructor and kept in a field. Null or empty text gives null without calling the
 * converter, and converter failures propagate out of deserialize.
 */
package fr.valdetia.rhomeo.core.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.apache.sis.util.ObjectConverter;
import org.apache.sis.util.ObjectConverters;

public class ZonedDateTimeDeserializer extends StdDeserializer<ZonedDateTime> {

    final ObjectConverter<? super String, ? extends ZonedDateTime> converter;

    ZonedDateTimeDeserializer() {
        super(ZonedDateTime.class);
        
        converter = ObjectConverters.find(String.class, ZonedDateTime.class);
    }

    @Override
    public ZonedDateTime deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        String text = jp.getText();
        if (text != null && !text.isEmpty()) {
            return converter.apply(text);
        } else {
            return null;
        }
    }

}
