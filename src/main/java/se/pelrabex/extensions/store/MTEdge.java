/*
 * A stored relation that can also list the models linked to it as breakdowns.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A relation.
 */
public interface MTEdge extends MTEdgeHeader {

    List<MTModelHeader> findBreakdownHeaders();
}
