/*
 * Contract for one step's persistence: StateManager assigns its backup folder, starts or stops its
 * saving, and asks it to restore.
 */
package fr.valdetia.rhomeo.core.state;

import fr.valdetia.rhomeo.core.WorkflowStep;

import java.nio.file.Path;

interface StepStateManager {

    public void setBackupFolder(Path target);

    public WorkflowStep getStep();

    public void startSaving();

    public void stopSaving();

    /**
     * Returning true lets StateManager request this step and move on to the next one.
     */
    public boolean restoreStep();

}
