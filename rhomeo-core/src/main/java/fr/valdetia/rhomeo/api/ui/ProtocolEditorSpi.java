/*
 * For one protocol, gives an editor node for each workflow step and the set of steps it skips.
 */
package fr.valdetia.rhomeo.api.ui;

import fr.valdetia.rhomeo.api.data.Protocol;
import fr.valdetia.rhomeo.core.WorkflowStep;

import java.util.Set;

import javafx.scene.Node;

public interface ProtocolEditorSpi {
    Protocol getProtocol();

    Node getEditor(WorkflowStep step);
    
    /**
     * @return steps to ignore
     */
    Set<WorkflowStep> getStepsToIgnore();

}
