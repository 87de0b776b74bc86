/*
 * A relation placed in a loaded model, linking two vertices of that model. On top of the stored
 * relation, it holds the relation's look and route, which the setters change and the getters
 * report. Labels are held per language.
 */
package se.pelrabex.extensions.store;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A relation drawn in a model.
 */
public interface MTCompleteEdge extends MTEdge {

    /**
     * The start vertex; reverse swaps it with the vertex that getTo returns.
     */
    MTCompleteVertex getFrom();

    MTCompleteVertex getTo();

    MTCompleteModel getModel();

    boolean isHideArrows();

    boolean isLabelAlongLine();

    EdgeRouter getEdgeRouter();

    void setEdgeRouter(EdgeRouter router);

    EdgeType getType();

    void setHideArrows(boolean hide);

    void setLabelAlongLine(boolean along);

    void setType(EdgeType type);

    /** Swaps the ends: the relation goes the other way. */
    void reverse();

    /** Null where the default colour applies. */
    Color getLineColor();

    void setLineColor(Color color);

    /**
     * Bend points of the path; replace them by passing a whole new list to setControlPoints.
     */
    List<Point> getControlPoints();

    void setControlPoints(List<Point> points);

    /** The relation's label in the language, "" where it has none. */
    String getTitle(MTLanguage language);

    void setTitle(MTLanguage language, String title);
}
