package se.pelrabex.extensions.messaging;

/**
 * Messages between the program and its servers.
 */
public interface MessageService {
}
