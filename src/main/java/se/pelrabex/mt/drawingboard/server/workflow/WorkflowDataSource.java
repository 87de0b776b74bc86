/*
 * Declares the workflow operations that the server data source offers: the models listed for each
 * of the signed-in user's roles, the target states allowed for a model, moving a model, and
 * handling its edit lock. Targets for transition are read from getTransitions, and transition
 * throws IllegalStateException when the server refuses a move.
 */
package se.pelrabex.mt.drawingboard.server.workflow;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * The workflow side of the server data source: the signed-in user's models by role (as of the
 * last reload), and the moves, revisions and edit locks that the server allows. The calls that
 * reach the server run off the event thread; a move the server refuses throws
 * IllegalStateException. The open model follows each change.
 */
public interface WorkflowDataSource {

    /**
     * The three role getters return what was held at the last reload rather than the server's
     * current lists.
     */
    Collection<ModelReference> getModelsAsMaintainer();

    Collection<ModelReference> getModelsAsReviewer();

    Collection<ModelReference> getModelsAsApprover();

    /** The states the signed-in user may move the model to. */
    List<WorkflowState> getTransitions(long modelID);

    /** Moves the model; from EDITABLE to UNDER_REVISION it starts a new revision. */
    void transition(long modelID, WorkflowState state);

    /** Takes or releases the signed-in user's edit lock on the model. */
    void setEditLock(long modelID, boolean locked);

    /** The user who holds the model's edit lock, or null. */
    MTUserHeader getEditLockHolder(long modelID);
}
