/*
 * Spring component for the I11 SR index; the test reads its values under the name "I11 - SR", and
 * it takes priority 3 of the three.
 */
package fr.valdetia.rhomeo.protocol.p07;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public class SRSpi extends AbstractI11Spi {

    @Override
    public String getName() {
        return "I11 - SR";
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("I11 - SR");
    }

    @Override
    protected int getPriority() {
        return 3;
    }
}
