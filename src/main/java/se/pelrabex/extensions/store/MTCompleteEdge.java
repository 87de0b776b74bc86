package se.pelrabex.extensions.store;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A relation drawn in a model.
 */
public interface MTCompleteEdge extends MTEdge {

    MTCompleteVertex getFrom();

    MTCompleteVertex getTo();

    MTCompleteModel getModel();

    boolean isHideArrows();

    boolean isLabelAlongLine();

    EdgeRouter getEdgeRouter();

    void setEdgeRouter(EdgeRouter router);

    EdgeType getType();
}
