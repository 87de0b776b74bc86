/*
 * Holds one relation of a model: its type, two end vertices, control points, router ID, arrow and
 * label flags, line color and titles per language. Most fields are package-visible, so ExportFile
 * writes and restores them directly. The public methods serve renderers and editors. The router is
 * kept as an ID and resolved to a registered service on each getEdgeRouter call, so the ID
 * survives export and import even while no such router is registered.
 */
package se.pelrabex.mt.store;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A relation between two vertices of a model: its type, control points, router and label settings.
 */
public class Edge implements MTCompleteEdge {

    /**
     * New relations use this router ID. setEdgeRouter falls back to it when given null.
     */
    public static final String DEFAULT_ROUTER = "se.pelrabex.mt.router.def.router";

    /**
     * Package-visible and assigned outside this class. It is 0 until then.
     */
    long id;
    private final Model model;
    private EdgeType type;
    private Vertex from;
    private Vertex to;
    final List<Point> controlPoints = new ArrayList<>();
    String routerID = DEFAULT_ROUTER;
    boolean hideArrows;
    boolean labelAlongLine;
    /**
     * The models listed as breakdowns of this relation. They are handed out as headers by
     * findBreakdownHeaders.
     */
    final List<Model> breakdowns = new ArrayList<>();
    final Map<MTLanguage, String> titles = new HashMap<>();

    Edge(Model model, EdgeType type, Vertex from, Vertex to) {
        this.model = model;
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public long getID() {
        return id;
    }

    @Override
    public EdgeType getType() {
        return type;
    }

    @Override
    public Vertex getFrom() {
        return from;
    }

    @Override
    public Vertex getTo() {
        return to;
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public long getFromSymbolID() {
        // Read through the end vertex at call time, so the result follows reverse() and any change
        // to that vertex.
        return from.getSymbolID();
    }

    @Override
    public long getToSymbolID() {
        return to.getSymbolID();
    }

    @Override
    public MTEdge expand() {
        // A stored relation already carries all its data, so it stands in for its own expanded
        // form.
        return this;
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        // A fresh list each call. Callers can change it without touching the breakdowns.
        return new ArrayList<>(breakdowns);
    }

    @Override
    public boolean isHideArrows() {
        return hideArrows;
    }

    @Override
    public boolean isLabelAlongLine() {
        return labelAlongLine;
    }

    /** The registered router of the edge's router ID, or null while none is registered. */
    @Override
    public EdgeRouter getEdgeRouter() {
        // Searches all registered EdgeRouter services on every call and takes the first one whose
        // ID equals routerID.
        return ExtensionFramework.getServices(EdgeRouter.class).stream()
                .filter(router -> router.getID().equals(routerID)).findFirst().orElse(null);
    }

    /** Null sets the default router. */
    @Override
    public void setEdgeRouter(EdgeRouter router) {
        // Only the ID is kept, so a later getEdgeRouter returns whichever registered router has
        // that ID at the time.
        routerID = router == null ? DEFAULT_ROUTER : router.getID();
    }

    /**
     * Null when no color has been set. ExportFile then leaves the line attribute out, and reading
     * gives null back.
     */
    Color lineColor;

    @Override
    public void setHideArrows(boolean hide) {
        this.hideArrows = hide;
    }

    @Override
    public void setLabelAlongLine(boolean along) {
        this.labelAlongLine = along;
    }

    @Override
    public void setType(EdgeType type) {
        this.type = type;
    }

    @Override
    public void reverse() {
        // Only the two ends are swapped. The control points stay in their stored order.
        Vertex end = from;
        from = to;
        to = end;
    }

    @Override
    public Color getLineColor() {
        return lineColor;
    }

    @Override
    public void setLineColor(Color color) {
        this.lineColor = color;
    }

    @Override
    public List<Point> getControlPoints() {
        // A new list of the same Point objects. Adding or removing points in it leaves the
        // relation unchanged.
        return new ArrayList<>(controlPoints);
    }

    @Override
    public void setControlPoints(List<Point> points) {
        // Copies the caller's points into the relation's own list. Later changes to the caller's
        // list do not reach it.
        controlPoints.clear();
        controlPoints.addAll(points);
    }

    @Override
    public String getTitle(MTLanguage language) {
        // A language with no title gives an empty string.
        return titles.getOrDefault(language, "");
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        titles.put(language, title);
    }
}
