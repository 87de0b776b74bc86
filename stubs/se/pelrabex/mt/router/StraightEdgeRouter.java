package se.pelrabex.mt.router;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * STAND-IN for the default edge router plug-in: a straight line between the middles of the sides
 * that face each other.
 */
public class StraightEdgeRouter implements EdgeRouter {

    @Override
    public String getID() {
        return "se.pelrabex.mt.router.def.router";
    }

    @Override
    public String getName(Locale locale) {
        return "sv".equals(locale.getLanguage()) ? "Rak" : "Straight";
    }

    @Override
    public List<Point> route(Rectangle from, Rectangle to) {
        double dx = to.getCenterX() - from.getCenterX();
        double dy = to.getCenterY() - from.getCenterY();
        // The boxes lie more beside than above each other: join the left and right sides.
        if (Math.abs(dx) * from.height >= Math.abs(dy) * from.width) {
            int sign = dx >= 0 ? 1 : 0;
            return List.of(new Point(from.x + sign * from.width, (int) from.getCenterY()),
                    new Point(to.x + (1 - sign) * to.width, (int) to.getCenterY()));
        }
        int sign = dy >= 0 ? 1 : 0;
        return List.of(new Point((int) from.getCenterX(), from.y + sign * from.height),
                new Point((int) to.getCenterX(), to.y + (1 - sign) * to.height));
    }
}
