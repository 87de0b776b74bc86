/*
 * Reports the models involved and whether there are locks; performOperation then creates the
 * revision with a comment.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;

/**
 * Starts a new revision of a revision-locked symbol.
 */
public interface MTRevisionOperation {

    boolean hasLocks();

    Collection<MTModelHeader> getModels();

    void performOperation(String comment) throws MTRemoteChangeException;
}
