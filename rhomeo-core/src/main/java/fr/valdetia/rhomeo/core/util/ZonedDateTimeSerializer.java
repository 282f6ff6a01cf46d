/*
 * Jackson serializer that writes a ZonedDateTime as ISO zoned text, keeping both offset and
 * region. For example a Paris time gives 2017-03-15T10:20:30+01:00[Europe/Paris], and a plain UTC
 * value gives 2017-03-15T10:20:30Z. When the value is null, nothing is written.
 */
package fr.valdetia.rhomeo.core.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime> {

    ZonedDateTimeSerializer() {
        super(ZonedDateTime.class);
    }

    @Override
    public void serialize(ZonedDateTime t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonGenerationException {
        if (t != null) {
            jg.writeString(t.format(DateTimeFormatter.ISO_ZONED_DATE_TIME));
        }
    }

}
