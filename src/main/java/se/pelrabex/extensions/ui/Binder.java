package se.pelrabex.extensions.ui;

/**
 * Binds the shell to the services.
 */
public interface Binder {
}
