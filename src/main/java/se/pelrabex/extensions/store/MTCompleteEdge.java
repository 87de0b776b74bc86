package se.pelrabex.extensions.store;

import se.pelrabex.extensions.router.EdgeRouter;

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
}
