/*
 * Jackson serializer that writes a Version as a JSON string holding its toString() text. When the
 * value is null, this method writes nothing.
 */
package fr.valdetia.rhomeo.core.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import fr.valdetia.rhomeo.api.Version;

import java.io.IOException;

public class VersionSerializer extends StdSerializer<Version> {

    public VersionSerializer() {
        super(Version.class);
    }

    @Override
    public void serialize(Version t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonGenerationException {
        if (t != null) {
            jg.writeString(t.toString());
        }
    }

}
