package fr.valdetia.rhomeo.api.data;

/**
 * Marker interface for referential entities, for example in taxonomy.
 */
public interface Reference {
}
