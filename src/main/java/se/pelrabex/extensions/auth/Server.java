/*
 * Names one repository server by its ID string and its display name.
 */
package se.pelrabex.extensions.auth;

/**
 * A repository server that the product ticket gives access to.
 */
public interface Server {

    /** The server's UUID as a string. */
    String getID();

    String getName();
}
