package se.pelrabex.extensions.store;

/**
 * A reference to a relation between two symbols.
 */
public interface MTEdgeHeader {

    long getFromSymbolID();

    long getToSymbolID();

    MTEdge expand();
}
