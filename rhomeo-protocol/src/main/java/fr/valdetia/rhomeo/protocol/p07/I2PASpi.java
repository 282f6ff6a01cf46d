/*
 * Provider of the combined I11 index, named after the indicator; its priority 0 places it among
 * the AbstractI11Spi providers.
 */
package fr.valdetia.rhomeo.protocol.p07;

import java.util.Collection;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public class I2PASpi extends AbstractI11Spi {

    @Override
    public String getName() {
        return I11.NAME;
    }

    @Override
    public Collection<String> getAlias() {
        return Collections.singleton("I11 - I2PA");
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
