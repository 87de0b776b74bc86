/*
 * Describes one model revision: its ID, its number, and whether it is the first and whether it is
 * locked.
 */
package se.pelrabex.extensions.store;

/**
 * One revision of a model.
 */
public interface MTRevisionInfo {

    long getID();

    int getRevision();

    boolean isFirst();

    boolean isLocked();
}
