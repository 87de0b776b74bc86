/*
 * Answers what the editor has selected: whether it is empty, a single vertex, a single edge or
 * several items. It returns the selected vertices and edges as separate collections.
 */
package se.pelrabex.extensions.ui.modeling;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * What is selected in the editor.
 */
public interface Selection {

    boolean isEmpty();

    boolean isSingleVertexSelection();

    boolean isSingleEdgeSelection();

    /** Two or more items of any kind. */
    boolean isMultipleSelection();

    Collection<MTCompleteVertex> getVertices();

    Collection<MTCompleteEdge> getEdges();
}
