package se.pelrabex.extensions.type;

/**
 * A kind of relation.
 */
public interface EdgeType {

    String getID();
}
