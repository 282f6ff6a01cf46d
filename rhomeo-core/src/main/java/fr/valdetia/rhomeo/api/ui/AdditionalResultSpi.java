/*
 * For one protocol, builds an optional result view from additional values; an empty result means
 * there is no view.
 */
package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.result.AdditionalValue;

import java.util.Collection;
import java.util.Optional;

import javafx.scene.Node;

public interface AdditionalResultSpi{
    Protocol getProtocol();
    Optional<Node> getResultNode(Collection<AdditionalValue> set);
}
