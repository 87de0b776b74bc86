/*
 * A routing strategy for relations: it is known by an ID, named per locale, and turns two boxes
 * into a path of points.
 */
package se.pelrabex.extensions.router;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Locale;

/**
 * Lays out the path of a relation.
 */
public interface EdgeRouter {

    String getID();

    String getName(Locale locale);

    /** The path of a relation from the one box to the other, from its first point to its last. */
    List<Point> route(Rectangle from, Rectangle to);
}
