/*
 * Checked error for denied access, as thrown by symbol header look-ups.
 */
package se.pelrabex.extensions.store;

/**
 * The user may not read or change the object.
 */
public class MTAccessException extends Exception {

    public MTAccessException(String message) {
        super(message);
    }
}
