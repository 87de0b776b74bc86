/*
 * Holds a fixed snapshot of selected vertices and relations and answers questions about its size
 * and kind. The constructor copies both collections, so later changes to the lists that the
 * selection model keeps do not reach the snapshot.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * What was selected at one moment.
 */
public class DefaultSelection implements Selection {

    private final List<MTCompleteVertex> vertices;
    private final List<MTCompleteEdge> edges;

    public DefaultSelection(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        this.vertices = new ArrayList<>(vertices);
        this.edges = new ArrayList<>(edges);
    }

    @Override
    public boolean isEmpty() {
        return vertices.isEmpty() && edges.isEmpty();
    }

    @Override
    public boolean isSingleVertexSelection() {
        // The selection counts as a single vertex only when there are no relations. One vertex
        // together with one relation is neither single kind.
        return vertices.size() == 1 && edges.isEmpty();
    }

    @Override
    public boolean isSingleEdgeSelection() {
        return edges.size() == 1 && vertices.isEmpty();
    }

    @Override
    public boolean isMultipleSelection() {
        // Counts both kinds together. For example, one vertex and one relation give 2, so the
        // selection is multiple even though neither list has more than one item.
        return vertices.size() + edges.size() > 1;
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        return vertices;
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        return edges;
    }
}
