package se.pelrabex.mt.router;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * STAND-IN for the centre-to-centre edge router plug-in: a line aimed from centre to centre, cut
 * where it leaves the one box and enters the other.
 */
public class CenterEdgeRouter implements EdgeRouter {

    @Override
    public String getID() {
        return "net.steamingbeans.ccedgerouter.router";
    }

    @Override
    public String getName(Locale locale) {
        return "sv".equals(locale.getLanguage()) ? "Centrum till centrum" : "Centre to centre";
    }

    @Override
    public List<Point> route(Rectangle from, Rectangle to) {
        return List.of(border(from, to), border(to, from));
    }

    /** Where the line from the box's centre towards the other box's centre leaves the box. */
    private static Point border(Rectangle box, Rectangle other) {
        double dx = other.getCenterX() - box.getCenterX();
        double dy = other.getCenterY() - box.getCenterY();
        double scale = Math.min(dx == 0 ? Double.MAX_VALUE : box.width / 2.0 / Math.abs(dx),
                dy == 0 ? Double.MAX_VALUE : box.height / 2.0 / Math.abs(dy));
        scale = Math.min(scale, 1);
        return new Point((int) Math.round(box.getCenterX() + dx * scale), (int) Math.round(box.getCenterY() + dy * scale));
    }
}
