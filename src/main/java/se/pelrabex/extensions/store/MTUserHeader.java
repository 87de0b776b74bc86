/*
 * Gives a repository user's full name for display.
 */
package se.pelrabex.extensions.store;

/**
 * A user of the repository.
 */
public interface MTUserHeader {

    String getFullName();
}
