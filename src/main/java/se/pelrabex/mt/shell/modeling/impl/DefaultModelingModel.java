/*
 * Holds the model one editor page works on, keeps it in step with the store, and answers hit tests
 * for the drawing. Store saves arrive through a save listener that the constructor registers and
 * dispose removes. A save of the held model becomes a change event on the event thread, and reload
 * swaps in a fresh load and then fires a loaded, failed or close event. Hit tests and area
 * selection walk the model's vertices and edges, skipping any whose layer is in this page's hidden
 * set, which the layer methods change and announce. Every event goes through the single fire
 * helper to a copy-on-write listener list.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.EditState;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageListener;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;

/**
 * The model one editor page edits: the model of its revisions model, shown in the store's current
 * content language. It tells its listeners of changes, language switches, loads and failures.
 */
public class DefaultModelingModel implements ModelingModel, MTLanguageListener {

    private static final Logger LOG = Logger.getLogger(DefaultModelingModel.class.getName());

    private final MTStore store;
    private final RevisionsModel revisionsModel;
    /**
     * Copy-on-write, so a listener may add or remove listeners during a send without a concurrent
     * modification error, because each send walks a snapshot.
     */
    private final List<ModelingModelListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced by reload, and the save listener compares against it by identity, so after a reload
     * only saves of the new instance count.
     */
    private MTCompleteModel data;
    /** A save that met a change made elsewhere: the change is logged and the model read again. */
    private MTRemoteChangeHandler errorHandler = ex -> {
        LOG.log(Level.WARNING, "The model was changed elsewhere", ex);
        reload();
    };

    /**
     * A save that changed this model, a drawing change or an edit of descriptions, fields or documents,
     * is a change; the listeners hear of it on the event thread before the save returns.
     */
    private final Consumer<MTModel> saved = model -> {
        // This is an identity test, not equals, so a save of any other instance is ignored, even
        // one read separately for the same stored model.
        if (model != data) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            fireModelChanged();
        } else {
            try {
                // Blocks the saving thread until the listeners have run, so the save does not
                // return before the page has heard of it.
                SwingUtilities.invokeAndWait(this::fireModelChanged);
            } catch (InterruptedException ex) {
                // The interrupt flag is set again so the caller still sees it, though the
                // listeners may not have been told.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                LOG.log(Level.SEVERE, "A change could not be told", ex);
            }
        }
    };

    public DefaultModelingModel(MTStore store, RevisionsModel revisionsModel, Collection<ModelExtension> extensions,
            Shell shell) {
        this.store = store;
        this.revisionsModel = revisionsModel;
        // The starting model is taken once from the revisions model, and later changes there are
        // picked up only through reload.
        this.data = revisionsModel.getModel();
        // Paired with the removal in dispose; until dispose runs, this page keeps hearing every
        // save the store reports.
        store.addSaveListener(saved);
    }

    @Override
    public MTCompleteModel getModelData() {
        return data;
    }

    @Override
    public MTStore getStore() {
        return store;
    }

    @Override
    public MTLanguage getLanguage() {
        return store.getCurrentLanguage();
    }

    public RevisionsModel getRevisionsModel() {
        return revisionsModel;
    }

    public EditState getEditState() {
        return data.getEditState();
    }

    public MTRemoteChangeHandler getDefaultErrorHandler() {
        return errorHandler;
    }

    public void setDefaultErrorHandler(MTRemoteChangeHandler handler) {
        this.errorHandler = handler;
    }

    public void setModelExtensions(Collection<ModelExtension> extensions) {
        fire(ModelingModelEvent.SYMBOL_TYPES_CHANGED, ModelingModelListener::symbolTypesChanged);
        fire(ModelingModelEvent.EDGE_TYPES_CHANGED, ModelingModelListener::edgeTypesChanged);
    }

    /**
     * Reads the model from the store again. A stored model that is gone asks for its page to close;
     * one that cannot be read is a load failure.
     */
    public void reload() {
        try {
            // With an ID of 0 the held instance is loaded directly; any other ID is looked up, so
            // a model deleted elsewhere comes back null.
            MTModel stored = data.getID() == 0 ? data : store.getModelStore().findModel(data.getID());
            if (stored == null) {
                // A missing model is sent through modelChanged, so listeners tell a close request
                // from a plain change only by the event ID.
                fire(ModelingModelEvent.CLOSE_REQUESTED, ModelingModelListener::modelChanged);
                return;
            }
            // If findModel or load throws, data keeps the old instance and only MODEL_FAILED is
            // sent.
            data = stored.load();
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, "The model could not be read", ex);
            fire(ModelingModelEvent.MODEL_FAILED, ModelingModelListener::modelFailed);
            return;
        }
        // This sits outside the try, so an exception thrown by a listener is not logged or
        // reported as a load failure.
        fire(ModelingModelEvent.MODEL_LOADED, ModelingModelListener::modelLoaded);
    }

    /** Tells the listeners that the title or the content changed. */
    public void fireModelChanged() {
        fire(ModelingModelEvent.MODEL_CHANGED, ModelingModelListener::modelChanged);
    }

    @Override
    public void currentLanguageChanged(MTLanguage language) {
        fire(ModelingModelEvent.LANGUAGE_CHANGED, ModelingModelListener::languageChanged);
    }

    private void fire(int id, BiConsumer<ModelingModelListener, ModelingModelEvent> call) {
        // One event object is shared by every listener of a single send.
        ModelingModelEvent evt = new ModelingModelEvent(this, id);
        listeners.forEach(l -> call.accept(l, evt));
    }

    @Override
    public MTCompleteVertex getVertex(Point point, boolean labels, List<?> ignored) {
        List<MTCompleteVertex> vertices = data.getVertices();
        // Walks from the last vertex to the first, so when the point is inside both vertices A and
        // B at indexes 0 and 1, B is returned.
        for (int i = vertices.size() - 1; i >= 0; i--) {
            MTCompleteVertex v = vertices.get(i);
            // Because && binds tighter than ||, label bounds count only when labels is true and
            // the vertex shows its label; ignored or hidden vertices never match.
            if (!ignored.contains(v) && isVisible(v) && (v.getBounds().contains(point)
                    || labels && v.isShowLabel() && v.getLabelBounds().contains(point))) {
                return v;
            }
        }
        return null;
    }

    @Override
    public MTCompleteEdge getEdge(Point point, double distance) {
        List<MTCompleteEdge> edges = data.getEdges();
        for (int i = edges.size() - 1; i >= 0; i--) {
            if (!isVisible(edges.get(i))) {
                continue;
            }
            List<Point> path = getPath(edges.get(i));
            // Each pair of neighbouring points is one segment, so a path of fewer than two points
            // never matches. For the path (0,0),(10,0), the point (5,3) and a distance of 4,
            // ptSegDist gives 3, which is within 4, so the edge is returned.
            for (int j = 1; j < path.size(); j++) {
                if (Line2D.ptSegDist(path.get(j - 1).x, path.get(j - 1).y, path.get(j).x, path.get(j).y,
                        point.x, point.y) <= distance) {
                    return edges.get(i);
                }
            }
        }
        return null;
    }

    /** The vertices that lie wholly within the rectangle. */
    public List<MTCompleteVertex> getVertices(Rectangle area) {
        List<MTCompleteVertex> result = new ArrayList<>();
        // A vertex on a hidden layer is left out even when it lies inside the area.
        data.getVertices().stream().filter(v -> isVisible(v) && area.contains(v.getBounds())).forEach(result::add);
        return result;
    }

    /** The path of a relation by its router; from centre to centre while its router is not there. */
    public static List<Point> getPath(MTCompleteEdge edge) {
        Rectangle from = edge.getFrom().getBounds();
        Rectangle to = edge.getTo().getBounds();
        EdgeRouter router = edge.getEdgeRouter();
        if (router != null) {
            return router.route(from, to);
        }
        // The int casts truncate the centre, so bounds at x 0 with width 5 give a centre of 2.5,
        // which becomes 2.
        return List.of(new Point((int) from.getCenterX(), (int) from.getCenterY()),
                new Point((int) to.getCenterX(), (int) to.getCenterY()));
    }

    @Override
    public void addModelingModelListener(ModelingModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeModelingModelListener(ModelingModelListener listener) {
        listeners.remove(listener);
    }

    public void dispose() {
        // After this no event reaches any listener, though the held model can still be read.
        listeners.clear();
        store.removeSaveListener(saved);
    }

    /**
     * Hidden layers belong to this page alone and are not saved; the set starts empty, so every
     * layer starts shown.
     */
    private final Set<MTLayerType> hiddenLayers = new HashSet<>();
    /**
     * May name a layer that the repository no longer lists; getActiveLayer then falls back without
     * changing this field.
     */
    private MTLayerType activeLayer;

    public List<MTLayerType> getLayerTypes() {
        return store.getCurrentRepository().getLayerTypes();
    }

    /** Whether the vertex's layer is shown; a vertex on no layer always is. */
    public boolean isVisible(MTCompleteVertex vertex) {
        return vertex.getLayer() == null || !hiddenLayers.contains(vertex.getLayer().getLayerType());
    }

    /** Whether both ends of the relation are shown. */
    public boolean isVisible(MTCompleteEdge edge) {
        return isVisible(edge.getFrom()) && isVisible(edge.getTo());
    }

    public boolean isLayerVisible(MTLayerType layer) {
        return !hiddenLayers.contains(layer);
    }

    public void setLayerVisible(MTLayerType layer, boolean visible) {
        // Set.remove and Set.add report whether the set changed, so hiding an already hidden
        // layer, or showing a shown one, sends no event.
        if (visible ? hiddenLayers.remove(layer) : hiddenLayers.add(layer)) {
            fire(ModelingModelEvent.LAYERS_CHANGED, ModelingModelListener::modelChanged);
        }
    }

    /** The layer that new symbols are placed on: the first of the repository until one is chosen. */
    public MTLayerType getActiveLayer() {
        List<MTLayerType> layers = getLayerTypes();
        // With the layers [A, B] and an active layer C that is not among them, A is returned; with
        // no layers at all, null is returned.
        return layers.contains(activeLayer) ? activeLayer : layers.isEmpty() ? null : layers.get(0);
    }

    /** Makes the layer the active one, and shows it. */
    public void setActiveLayer(MTLayerType layer) {
        activeLayer = layer;
        hiddenLayers.remove(layer);
        // Fires on every call, even when the layer was already active and already shown.
        fire(ModelingModelEvent.LAYERS_CHANGED, ModelingModelListener::modelChanged);
    }

    /** A label shows where the vertex shows it and its symbol has a title. */
    public boolean isLabelVisible(MTCompleteVertex vertex) {
        // An empty title hides the label even when the vertex is set to show it.
        return vertex.isShowLabel() && !vertex.getSymbol().getTitle().isEmpty();
    }

    /** A text is all label, so only the other symbols may hide theirs. */
    public boolean isLabelHideable(MTCompleteVertex vertex) {
        return !"TEXT".equals(vertex.getSymbol().getTypeID());
    }

    /** The model's edit lock on the repository server. */
    public LockState getLockState() {
        // Builds a new LockState from the store and the model ID on every call; nothing is kept
        // between calls.
        return new LockState(store, data.getID());
    }
}
