/*
 * Defines indicator I01 for protocol P01 as a Spring component named I01, wired with the P01
 * protocol and its point and annual index providers. createProcesses returns a single process
 * whose call reads the statements of each tracking point and builds both kinds of index.
 */
package fr.valdetia.rhomeo.protocol.p01;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.data.TrackingPoint;
import fr.valdetia.rhomeo.api.process.AbstractIndicator;
import fr.valdetia.rhomeo.api.process.Indicator;
import fr.valdetia.rhomeo.api.process.Process;
import fr.valdetia.rhomeo.api.process.ProcessContext;
import fr.valdetia.rhomeo.api.result.Index;
import fr.valdetia.rhomeo.core.RhomeoCore;
import fr.valdetia.rhomeo.protocol.p01.list.Humidity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Humidité moyenne du sol. Each horizon's humidity label gives its {@link Humidity} code, from 0
 * (sec) to 4 (saturé). The point index is the mean code of the point's horizons; the annual index
 * is the mean of the year's point indices. Horizons without a known humidity are left out, and a
 * point without any has no index.
 */
@Component(I01.NAME)
public class I01 extends AbstractIndicator {

    public static final String NAME = "I01";
    public static final String REMARKS = "Humidité moyenne du sol";

    /**
     * The qualifier selects the protocol bean registered under the name P01.
     */
    @Autowired
    @Qualifier(P01.NAME)
    private Protocol protocol;

    @Autowired
    private AnnualAverageSoilHumidity annualSpi;

    @Autowired
    private AnnualPointAverageSoilHumidity pointSpi;

    public I01() {
        super(NAME, REMARKS);
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public String getDefaultIndex() {
        // The annual average is the index shown by default.
        return AnnualAverageSoilHumidity.NAME;
    }

    @Override
    public Set<Process> createProcesses(final ProcessContext ctx) {
        // Each call builds a new process bound to the given context.
        return Collections.singleton(new Process(ctx) {
            @Override
            public Indicator getIndicator() {
                return I01.this;
            }

            @Override
            protected Set<Index> call() {
                updateTitle("Calcul de l'humidité moyenne du sol");
                final Set<Index> indices = new HashSet<>();
                // Collects each point's mean by the point's year, to average them per year
                // afterwards.
                final Map<Integer, List<Double>> byYear = new HashMap<>();
                for (final TrackingPoint tp : ctx.getTrackingPoints()) {
                    // Labels that match no Humidity value give an empty Optional and drop out; for
                    // horizons Frais, Humide and Saturé the codes 1, 2 and 4 average to 7/3, about
                    // 2.33.
                    final OptionalDouble mean = ((List<PedologyStatement>) ctx.getData().getSubSet(tp)).stream()
                            .map(st -> RhomeoCore.getByValue(Humidity.class, st.getHumidity()))
                            .filter(Optional::isPresent).mapToInt(h -> h.get().getCode()).average();
                    // A point with no recognized horizon gets no point index and does not count
                    // toward its year's average.
                    if (mean.isPresent()) {
                        indices.add(pointSpi.createIndex(mean.getAsDouble(), tp));
                        byYear.computeIfAbsent(tp.getYear(), y -> new java.util.ArrayList<>()).add(mean.getAsDouble());
                    }
                }
                // Each year's list holds at least one value, since a value is added only when a
                // mean exists, so getAsDouble cannot fail; point means 2.0 and 3.0 in one year
                // give 2.5.
                byYear.forEach((year, values) -> indices.add(annualSpi.createIndex(
                        values.stream().mapToDouble(Double::doubleValue).average().getAsDouble(), year)));
                return indices;
            }
        });
    }
}
