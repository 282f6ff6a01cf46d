/*
 * Declares an empty class with no fields or methods.
 */
package fr.valdetia.rhomeo.core.state;

public class StateLoader {

}
