package se.pelrabex.extensions.type;

/**
 * A kind of relation.
 */
public interface EdgeType {

    String getID();

    // issue 10: context menus

    /** The name in the user interface language. */
    String getName();
}
