/*
 * Lists four workflow stages, declared in the order dataset, process, result, finalization.
 */
package fr.valdetia.rhomeo.core;

public enum WorkflowStep {
    DATASET, PROCESS, RESULT, FINALIZATION;
}
