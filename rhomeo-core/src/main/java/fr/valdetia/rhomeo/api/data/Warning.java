package fr.valdetia.rhomeo.api.data;

import javax.validation.Payload;

/**
 * Payload of the constraint violations that do not block the processing.
 */
public interface Warning extends Payload {
}
