/*
 * Index factory registered as a Spring component and tied to I04 by field injection, while I04
 * injects this factory in turn and names NAME as its default index. Values are dimensionless
 * ratios, hence Unit.ONE.
 */
package fr.valdetia.rhomeo.protocol.p04;

import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.result.DefaultTrackingPointIndex;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.api.result.IndexSpi;

import java.util.Collection;
import java.util.Collections;

import javax.measure.unit.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds humification indices for the injected I04 indicator, attached like the PT ones to a
 * habitat and a year.
 */
@Component
public class HumificationIndexSpi implements IndexSpi<Double, TrackingPoint> {

    public static final String NAME = "HUM";

    @Autowired
    private I04 i04;

    @Override
    public Unit<?> getUnit() {
        return Unit.ONE;
    }

    @Override
    public Indicator getIndicator() {
        return i04;
    }

    @Override
    public Index<Double> createIndex(Double value, TrackingPoint entity) {
        // Each index is built with the given tracking point and this factory as its source.
        return new DefaultTrackingPointIndex(value, entity, this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Collection<String> getAlias() {
        // The single alias is a fixed text naming the indicator and the index.
        return Collections.singleton("I04 - Humification");
    }

    @Override
    public String getRemarks() {
        return "Taux d'humification (humine / acides humiques et fulviques)";
    }
}
