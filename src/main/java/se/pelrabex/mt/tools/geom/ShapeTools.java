/*
 * Builds a speech-balloon outline as the union of a rounded rectangle and a triangle, sized to fit
 * a width x height pixel box.
 */
package se.pelrabex.mt.tools.geom;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * Shape helpers.
 */
public final class ShapeTools {

    /** The side of a balloon that its arrow sticks out of. */
    public enum Direction {
        TOP, BOTTOM
    }

    private ShapeTools() {
    }

    /**
     * A rounded balloon filling width x height, with an arrow of the given size on one side whose
     * tip is at arrowX on that edge.
     */
    public static Shape balloon(int width, int height, Direction arrow, int arrowX, int arrowSize) {
        int top = arrow == Direction.TOP ? arrowSize : 0;
        // With TOP the body starts arrowSize down; either way it is arrowSize shorter than the box
        // and one pixel narrower, so a stroke stays inside.
        Area area = new Area(new RoundRectangle2D.Float(0, top, width - 1, height - 1 - arrowSize, 10, 10));
        // The base lies one pixel inside the body so the union shows no seam, e.g. height 50, size
        // 8, BOTTOM: body bottom at 41, base 40, tip 49.
        int base = arrow == Direction.TOP ? arrowSize + 1 : height - 2 - arrowSize;
        int tip = arrow == Direction.TOP ? 0 : height - 1;
        area.add(new Area(new Polygon(new int[] {arrowX - arrowSize, arrowX, arrowX + arrowSize},
                new int[] {base, tip, base}, 3)));
        return area;
    }
}
