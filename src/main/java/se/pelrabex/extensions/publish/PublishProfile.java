package se.pelrabex.extensions.publish;

/**
 * What a report holds and how it looks.
 */
public interface PublishProfile {
}
