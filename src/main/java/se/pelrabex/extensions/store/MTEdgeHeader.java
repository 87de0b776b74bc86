/*
 * A reference to a relation by the IDs of its end symbols, its type and its model; expand gives
 * the full relation.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.EdgeType;

/**
 * A reference to a relation between two symbols.
 */
public interface MTEdgeHeader {

    long getFromSymbolID();

    long getToSymbolID();

    MTEdge expand();

    EdgeType getType();

    MTModelHeader getModel();
}
