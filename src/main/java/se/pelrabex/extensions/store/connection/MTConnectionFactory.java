package se.pelrabex.extensions.store.connection;

/**
 * Connects the program to repository servers.
 */
public interface MTConnectionFactory {
}
