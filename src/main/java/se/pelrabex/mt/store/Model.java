/*
 * A model that holds its type, workflow state, writable flag, translated languages, revisions and
 * ordered lists of vertices and relations. Adding vertices or relations only changes these lists;
 * the store numbers and indexes them when save hands the model to store.save. Removing a vertex or
 * relation tells the store to forget it at once. Titles without a language use the store's current
 * language.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.EditState;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model: its type, titles, workflow state, vertices and relations.
 */
public class Model extends Item implements MTCompleteModel {

    /**
     * getEditState allows changes only in these states, and only while the model is writable.
     */
    private static final List<WorkflowState> EDITABLE_STATES =
            Arrays.asList(WorkflowState.DRAFT, WorkflowState.EDITABLE, WorkflowState.UNDER_REVISION);

    private ModelType type;
    WorkflowState state = WorkflowState.EDITABLE;
    final List<Vertex> vertices = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();
    final Set<MTLanguage> translated = new HashSet<>();
    private boolean writable = true;
    private MTRevisionInfo revision;
    private List<MTRevisionInfo> revisions = new ArrayList<>();

    Model(InMemoryStore store, ModelType type, String uuid) {
        super(store, uuid);
        this.type = type;
    }

    @Override
    public String getTitle() {
        // The title in the store's current language, or an empty string when there is none in it.
        return getTitle(store.getCurrentLanguage());
    }

    @Override
    public void setTitle(String title) {
        setTitle(store.getCurrentLanguage(), title);
    }

    @Override
    public ModelType getType() {
        return type;
    }

    @Override
    public void setType(ModelType type) {
        this.type = type;
    }

    @Override
    public String getTypeID() {
        return type.getID();
    }

    @Override
    public WorkflowState getWorkflowState() {
        return state;
    }

    public void setWorkflowState(WorkflowState state) {
        this.state = state;
    }

    /** Whether the user may change the model, as the server decides; local models are writable. */
    @Override
    public boolean canUserWrite() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public EditState getEditState() {
        // The returned state reads state and writable each time it is asked, so it follows later
        // changes: a DRAFT model made unwritable is no longer editable.
        return () -> EDITABLE_STATES.contains(state) && canUserWrite();
    }

    @Override
    public void setTranslated(MTLanguage language, boolean value) {
        flag(translated, language, value);
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        return translated.contains(language);
    }

    @Override
    public MTCompleteModel load() {
        return this;
    }

    /** The revisions a server keeps of the model, this one among them. */
    public void setRevisions(MTRevisionInfo current, List<MTRevisionInfo> all) {
        revision = current;
        revisions = new ArrayList<>(all);
    }

    /** Without a server's revisions the model is its first and only one. */
    @Override
    public MTRevisionInfo getRevision() {
        // Without server revisions a new object is made on each call: revision 1, first and
        // unlocked, with the model's current ID, which is 0 before the first save.
        return revision != null ? revision : new MTRevisionInfo() {
            @Override
            public long getID() {
                return Model.this.getID();
            }

            @Override
            public int getRevision() {
                return 1;
            }

            @Override
            public boolean isFirst() {
                return true;
            }

            @Override
            public boolean isLocked() {
                return false;
            }
        };
    }

    @Override
    public List<MTRevisionInfo> findRevisions() {
        return new ArrayList<>(revisions);
    }

    @Override
    public Rectangle getBounds() {
        // The bounds are the union of every vertex box, every label box and every relation control
        // point.
        Rectangle bounds = null;
        for (Vertex vertex : vertices) {
            bounds = union(bounds, vertex.getBounds());
            bounds = bounds.union(vertex.getLabelBounds());
        }
        for (Edge edge : edges) {
            for (Point point : edge.controlPoints) {
                // A point counts as a zero-size rectangle: a vertex box (10,20,120,60) and a
                // control point (300,50) give (10,20,290,60).
                bounds = union(bounds, new Rectangle(point));
            }
        }
        // A model with no vertices and no control points gets an empty rectangle at the origin.
        return bounds == null ? new Rectangle() : bounds;
    }

    private static Rectangle union(Rectangle bounds, Rectangle other) {
        return bounds == null ? other : bounds.union(other);
    }

    @Override
    public List<MTCompleteVertex> getVertices() {
        return Collections.unmodifiableList(vertices);
    }

    @Override
    public List<MTCompleteEdge> getEdges() {
        return Collections.unmodifiableList(edges);
    }

    @Override
    public Vertex addSymbol(MTSymbolHeader header, Point location) {
        // The first model that shows a symbol becomes its home; later models leave homeUUID as it
        // is.
        Symbol symbol = (Symbol) header.expand();
        if (symbol.homeUUID == null) {
            symbol.homeUUID = getUUID();
        }
        // Every new vertex gets a fixed 120 by 60 box with its corner at the location given.
        Vertex vertex = new Vertex(this, symbol, new Rectangle(location.x, location.y, 120, 60));
        vertices.add(vertex);
        return vertex;
    }

    @Override
    public void insertVertex(MTCompleteVertex vertex) {
        // Inserting a vertex the model already holds changes nothing.
        if (!vertices.contains(vertex)) {
            vertices.add((Vertex) vertex);
        }
    }

    /** A symbol that stands in no stored model after this leaves the store. */
    @Override
    public void removeVertex(MTCompleteVertex vertex) {
        // Iterates over a copy because removeEdge changes the edges list; every relation touching
        // the vertex is removed and forgotten first.
        new ArrayList<>(edges).stream().filter(e -> e.getFrom() == vertex || e.getTo() == vertex).forEach(this::removeEdge);
        vertices.remove(vertex);
        // Runs after the vertex is gone, so this model no longer counts, and the symbol leaves the
        // store unless another stored model shows it.
        store.forget(((Vertex) vertex).getSymbol());
    }

    @Override
    public void removeEdge(MTCompleteEdge edge) {
        edges.remove(edge);
        // The relation leaves the store right away, even before the model is saved again.
        store.forget((Edge) edge);
    }

    @Override
    public void insertEdge(MTCompleteEdge edge) {
        if (!edges.contains(edge)) {
            edges.add((Edge) edge);
        }
    }

    @Override
    public Edge addEdge(EdgeType edgeType, MTCompleteVertex from, MTCompleteVertex to) {
        // The new relation has ID 0 until the model is saved.
        Edge edge = new Edge(this, edgeType, (Vertex) from, (Vertex) to);
        edges.add(edge);
        return edge;
    }

    /** Stores the model, its symbols and its relations. */
    @Override
    public void save() {
        store.save(this);
    }

    @Override
    public void setVertexOrder(List<MTCompleteVertex> order) {
        // The order replaces the whole list: vertices left out of it leave the model, and their
        // symbols are not forgotten.
        vertices.clear();
        order.forEach(vertex -> vertices.add((Vertex) vertex));
    }
}
