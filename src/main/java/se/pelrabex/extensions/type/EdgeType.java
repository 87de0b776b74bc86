/*
 * A kind of relation, with an ID and a display name.
 */
package se.pelrabex.extensions.type;

/**
 * A kind of relation.
 */
public interface EdgeType {

    String getID();

    /** The name in the user interface language. */
    String getName();
}
