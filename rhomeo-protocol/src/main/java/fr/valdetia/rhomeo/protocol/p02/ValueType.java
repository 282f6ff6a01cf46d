/*
 * Each constant carries a getter of the flora reference row as a function, so callers read the
 * value with extractor.apply(ref) instead of switching on the constant.
 */
package fr.valdetia.rhomeo.protocol.p02;

import fr.valdetia.rhomeo.core.data.reference.FloreBassinReference;

import java.util.function.Function;

/**
 * The indicator value of the flora reference that an index is computed on: humidity (I02) or
 * nutrients (I06). The name is written with the additional values.
 */
public enum ValueType {
    Humidité(FloreBassinReference::getHumidite),
    Nutriment(FloreBassinReference::getNutriment);

    public final Function<FloreBassinReference, Integer> extractor;

    private ValueType(Function<FloreBassinReference, Integer> extractor) {
        this.extractor = extractor;
    }
}
