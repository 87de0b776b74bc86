/*
 * Checked error thrown by saves that meet a concurrent change to the object.
 */
package se.pelrabex.extensions.store;

/**
 * The object was changed elsewhere since it was read.
 */
public class MTRemoteChangeException extends Exception {

    public MTRemoteChangeException(String message) {
        super(message);
    }
}
