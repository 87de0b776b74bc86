package se.pelrabex.mt.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * STAND-IN for the renderer plug-in's drawing: each symbol type is a plain shape in its own
 * colour with its label, and relations are lines with an arrow head at their end.
 */
public class PlainRenderer implements ModelRenderer, DrawableRenderer {

    /** Shape and fill of each symbol type: ID, shape, colour. */
    private static final String[] LOOKS = {
        "PROCESS CHEVRON A9C8EC", "ACTIVITY ROUND C9E0F7", "BUSINESS_OBJECT NOTE F6E3A1",
        "INTERESTED_PARTY ELLIPSE F4C7A5", "ORGANISATION RECT D4C4EA", "FORUM HEXAGON E3D7F2",
        "REQUIREMENT PARALLELOGRAM BFE3C0", "TARGET ELLIPSE D8F0C8", "PROJECT ROUND F2D0D0",
        "STRENGTH DIAMOND C5E8C5", "WEAKNESS DIAMOND F3C6C6", "POSSIBILITY TRIANGLE CFE6F5",
        "RISK TRIANGLE F6D0A8", "PROBLEM HEXAGON F2B8B8", "TEXT TEXT FFFFFF"};

    @Override
    public void paint(Graphics2D g, Collection<? extends MTCompleteVertex> vertices,
            Collection<? extends MTCompleteEdge> edges, MTLanguage language) {
        g.setStroke(new BasicStroke(1.5f));
        for (MTCompleteEdge edge : edges) {
            paintEdge(g, edge, edge.getTitle(language));
        }
        for (MTCompleteVertex vertex : vertices) {
            paint(g, vertex.getVariant(), vertex.getBounds(), vertex.getFillColor(), vertex.getLineColor());
            paintImage(g, vertex.getImage(), vertex.getBounds());
            if (vertex.isShowLabel()) {
                g.setFont(vertex.getLabelFont());
                g.setColor(vertex.isManualLabelColor() ? vertex.getLabelColor() : Color.BLACK);
                paintLabel(g, vertex.getSymbol().getTitle(language),
                        vertex.isCenterLabel() ? vertex.getBounds() : vertex.getLabelBounds(language));
            }
        }
    }

    private static void paintEdge(Graphics2D g, MTCompleteEdge edge, String label) {
        Rectangle from = edge.getFrom().getBounds();
        Rectangle to = edge.getTo().getBounds();
        EdgeRouter router = edge.getEdgeRouter();
        List<Point> path = router != null ? router.route(from, to)
                : List.of(new Point((int) from.getCenterX(), (int) from.getCenterY()),
                        new Point((int) to.getCenterX(), (int) to.getCenterY()));
        g.setColor(edge.getLineColor() != null ? edge.getLineColor() : Color.DARK_GRAY);
        for (int i = 1; i < path.size(); i++) {
            g.drawLine(path.get(i - 1).x, path.get(i - 1).y, path.get(i).x, path.get(i).y);
        }
        Point tip = path.get(path.size() - 1);
        Point tail = path.get(path.size() - 2);
        double angle = Math.atan2(tip.y - tail.y, tip.x - tail.x);
        if (!edge.isHideArrows() && !tip.equals(tail)) {
            Polygon head = new Polygon();
            head.addPoint(tip.x, tip.y);
            head.addPoint((int) (tip.x - 10 * Math.cos(angle - 0.4)), (int) (tip.y - 10 * Math.sin(angle - 0.4)));
            head.addPoint((int) (tip.x - 10 * Math.cos(angle + 0.4)), (int) (tip.y - 10 * Math.sin(angle + 0.4)));
            g.fill(head);
        }
        if (!label.isEmpty()) {
            // The label stands at the middle of the middle segment, turned with it where it follows the path.
            Point a = path.get((path.size() - 1) / 2);
            Point b = path.get((path.size() - 1) / 2 + 1);
            double turn = Math.atan2(b.y - a.y, b.x - a.x);
            Graphics2D labelGraphics = (Graphics2D) g.create();
            labelGraphics.translate((a.x + b.x) / 2, (a.y + b.y) / 2);
            if (edge.isLabelAlongLine()) {
                labelGraphics.rotate(Math.abs(turn) > Math.PI / 2 ? turn + Math.PI : turn);
            }
            FontMetrics metrics = labelGraphics.getFontMetrics();
            labelGraphics.drawString(label, -metrics.stringWidth(label) / 2, -metrics.getDescent() - 2);
            labelGraphics.dispose();
        }
    }

    /** The words of the text in lines that fit the box, centred in it. */
    private static void paintLabel(Graphics2D g, String text, Rectangle box) {
        FontMetrics metrics = g.getFontMetrics();
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split("\\s+")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && metrics.stringWidth(longer) > box.width - 8) {
                lines.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        lines.add(line);
        int y = (int) box.getCenterY() - lines.size() * metrics.getHeight() / 2 + metrics.getAscent();
        for (String l : lines) {
            g.drawString(l, (int) box.getCenterX() - metrics.stringWidth(l) / 2, y);
            y += metrics.getHeight();
        }
    }

    @Override
    public void paint(Graphics2D g, SymbolVariant variant, Rectangle b) {
        paint(g, variant, b, null, null);
    }

    /** Null colours are the symbol type's own. */
    private void paint(Graphics2D g, SymbolVariant variant, Rectangle b, Color fill, Color line) {
        String[] look = look(variant.getType().getID());
        if (look[1].equals("TEXT")) {
            g.setColor(Color.LIGHT_GRAY);
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {3}, 0));
            g.draw(b);
            g.setStroke(new BasicStroke(1.5f));
            return;
        }
        Shape shape = shape(look[1], b);
        g.setColor(fill != null ? fill : new Color(Integer.parseInt(look[2], 16)));
        g.fill(shape);
        g.setColor(line != null ? line : Color.DARK_GRAY);
        g.draw(shape);
    }

    private static String[] look(String typeID) {
        for (String look : LOOKS) {
            if (look.startsWith(typeID + " ")) {
                return look.split(" ");
            }
        }
        return new String[] {typeID, "RECT", "DDDDDD"};
    }

    private static Shape shape(String kind, Rectangle b) {
        int x = b.x, y = b.y, w = b.width, h = b.height, r = Math.min(w, h) / 4;
        switch (kind) {
        case "ROUND":
            return new RoundRectangle2D.Double(x, y, w, h, r * 2, r * 2);
        case "ELLIPSE":
            return new Ellipse2D.Double(x, y, w, h);
        case "CHEVRON":
            return polygon(new int[] {x, x + w - r, x + w, x + w - r, x, x + r},
                    new int[] {y, y, y + h / 2, y + h, y + h, y + h / 2});
        case "HEXAGON":
            return polygon(new int[] {x + r, x + w - r, x + w, x + w - r, x + r, x},
                    new int[] {y, y, y + h / 2, y + h, y + h, y + h / 2});
        case "PARALLELOGRAM":
            return polygon(new int[] {x + r, x + w, x + w - r, x}, new int[] {y, y, y + h, y + h});
        case "DIAMOND":
            return polygon(new int[] {x + w / 2, x + w, x + w / 2, x}, new int[] {y, y + h / 2, y + h, y + h / 2});
        case "TRIANGLE":
            return polygon(new int[] {x + w / 2, x + w, x}, new int[] {y, y + h, y + h});
        case "NOTE":
            return polygon(new int[] {x, x + w - r, x + w, x + w, x}, new int[] {y, y, y + r, y + h, y + h});
        default:
            return new Rectangle(b);
        }
    }

    private static Polygon polygon(int[] xs, int[] ys) {
        return new Polygon(xs, ys, xs.length);
    }

    /** The picture, scaled to fit the inner part of the bounds, centred. */
    private static void paintImage(Graphics2D g, BufferedImage image, Rectangle b) {
        if (image != null) {
            double scale = Math.min((b.width - 8.0) / image.getWidth(), (b.height - 8.0) / image.getHeight());
            int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
            g.drawImage(image, (int) b.getCenterX() - w / 2, (int) b.getCenterY() - h / 2, w, h, null);
        }
    }

    /** A symbol of the variant is one shape whose colours may be changed; a text has none. */
    Drawable drawable(SymbolVariant variant) {
        boolean text = look(variant.getType().getID())[1].equals("TEXT");
        return new Drawable() {
            @Override
            public int getShapeCount(Rectangle bounds) {
                return 1;
            }

            @Override
            public boolean isPaintTransformable(PaintMode mode, int shapeIndex) {
                return !text;
            }
        };
    }
}
