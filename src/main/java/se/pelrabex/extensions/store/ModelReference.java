/*
 * A model as the server lists it, with the IDs of the model, its repository and its workspace,
 * their titles, its workflow state, and the time since its last status change.
 */
package se.pelrabex.extensions.store;

import java.time.Duration;

/**
 * A model as the server lists it.
 */
public interface ModelReference {

    long getID();

    long getRepositoryID();

    long getWorkspaceID();

    String getTitle();

    String getPrefix();

    WorkflowState getWorkflowState();

    Duration getTimeSinceStatusChange();

    String getRepositoryTitle();

    String getWorkspaceTitle();

    /** Null when the model has no revision yet. */
    Integer getRevision();
}
