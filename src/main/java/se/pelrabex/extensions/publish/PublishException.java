package se.pelrabex.extensions.publish;

/**
 * Publishing a report failed.
 */
public class PublishException extends Exception {

    public PublishException(String message) {
        super(message);
    }
}
