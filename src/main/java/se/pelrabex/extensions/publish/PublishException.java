/*
 * Checked error for a failed publish; it carries a message and, optionally, the underlying cause.
 */
package se.pelrabex.extensions.publish;

/**
 * Publishing a report failed.
 */
public class PublishException extends Exception {

    public PublishException(String message) {
        super(message);
    }

    public PublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
