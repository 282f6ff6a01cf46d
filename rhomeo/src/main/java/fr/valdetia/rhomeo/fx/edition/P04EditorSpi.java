/*
 * Exposes the P04 protocol to the wizard as a Spring singleton, with the protocol and the session
 * injected by Spring. Only the DATASET step gets an editor panel. PROCESS and RESULT are reported
 * as steps to skip, and asking for either of them throws.
 */
package fr.valdetia.rhomeo.fx.edition;

import fr.valdetia.rhomeo.Rhomeo;
import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.api.ui.ProtocolEditorSpi;
import fr.valdetia.rhomeo.core.Session;
import fr.valdetia.rhomeo.core.WorkflowStep;

import java.beans.IntrospectionException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javafx.scene.Node;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class P04EditorSpi implements ProtocolEditorSpi {

    @Autowired
    @Qualifier("P04")
    Protocol p04;

    @Autowired
    Session session;

    /**
     * This set is built once in the constructor and shared by all callers.
     */
    final Set<WorkflowStep> toIgnore;

    /**
     * Spring can call a private constructor through reflection, so it is still able to create this
     * bean.
     */
    private P04EditorSpi() {

        final HashSet<WorkflowStep> steps = new HashSet<>(2);
        steps.add(WorkflowStep.PROCESS);
        steps.add(WorkflowStep.RESULT);
        // The unmodifiable wrapper stops callers of getStepsToIgnore from changing the shared set.
        toIgnore = Collections.unmodifiableSet(steps);
    }

    @Override
    public Protocol getProtocol() {
        return p04;
    }

    @Override
    public Node getEditor(final WorkflowStep step) {

        Node result = null;
        // A null step throws NullPointerException at the switch. Any step not listed, such as
        // FINALIZATION, falls through and returns null.
        switch (step) {
            case DATASET:
                try {
                    // A new panel is built on every call. If introspection fails, the error is
                    // logged and the caller gets null.
                    result = new P04Editor(session);
                } catch (IntrospectionException ex) {
                    Rhomeo.LOGGER.log(Level.WARNING, "Cannot initialize edition panel for P04", ex);
                }
                break;

            case PROCESS:
            case RESULT:
                // These are exactly the steps in toIgnore, so a caller that honours
                // getStepsToIgnore never reaches this line.
                throw new IllegalStateException(
                        "Queried step is invalid for this protocol wizard !");
        }
        return result;
    }

    @Override
    public Set<WorkflowStep> getStepsToIgnore() {
        return toIgnore;
    }
}
