/*
 * Callback that receives the exception when a save meets a concurrent change.
 */
package se.pelrabex.extensions.store;

/**
 * Handles a save that met a concurrent change.
 */
public interface MTRemoteChangeHandler {

    void remoteChangeException(MTRemoteChangeException ex);
}
