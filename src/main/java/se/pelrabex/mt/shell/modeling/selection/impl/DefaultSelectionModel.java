/*
 * Keeps the vertices and relations selected in one editor, tells listeners of each change, and
 * keeps in step with the modeling model it listens to. Every change goes through setSelection,
 * which compares the new lists with the current ones, replaces both and notifies the listeners.
 * select, toggle, clear and the model listener only build new lists and pass them to it. The
 * getters hand out copies, so callers cannot change the selection without a notification.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;

/**
 * The vertices and relations selected in an editor. Items that leave the model leave the selection.
 */
public class DefaultSelectionModel {

    private final List<MTCompleteVertex> vertices = new ArrayList<>();
    private final List<MTCompleteEdge> edges = new ArrayList<>();
    /**
     * The listener list is copy-on-write, so a listener may add or remove listeners while it is
     * being notified without breaking the loop over them.
     */
    private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();

    public DefaultSelectionModel(DefaultModelingModel model) {
        // Registered once at construction. From then on, every model change prunes the selection
        // and every load of a model empties it.
        model.addModelingModelListener(new ModelingModelAdapter() {
            @Override
            public void modelChanged(ModelingModelEvent evt) {
                MTCompleteModel data = model.getModelData();
                // Works on copies because setSelection compares against the current lists. Pruning
                // them in place would make it see no change and skip the notification.
                List<MTCompleteVertex> keptVertices = new ArrayList<>(vertices);
                List<MTCompleteEdge> keptEdges = new ArrayList<>(edges);
                // retainAll matches by equals. For example, if A and B are selected and the model
                // now holds only A, then only A is kept.
                keptVertices.retainAll(data.getVertices());
                keptEdges.retainAll(data.getEdges());
                // Items on a layer just hidden leave the selection too.
                keptVertices.removeIf(v -> !model.isVisible(v));
                keptEdges.removeIf(e -> !model.isVisible(e));
                // Listeners are called only if something actually left the selection, because
                // setSelection returns early when the lists are equal.
                setSelection(keptVertices, keptEdges);
            }

            @Override
            public void modelLoaded(ModelingModelEvent evt) {
                // A newly loaded model starts with nothing selected.
                clear();
            }
        });
    }

    public List<MTCompleteVertex> getVertices() {
        return new ArrayList<>(vertices);
    }

    public List<MTCompleteEdge> getEdges() {
        return new ArrayList<>(edges);
    }

    public boolean isEmpty() {
        return vertices.isEmpty() && edges.isEmpty();
    }

    public boolean isSelected(Object item) {
        // Takes Object so callers can ask about any item without knowing whether it is a vertex or
        // a relation.
        return vertices.contains(item) || edges.contains(item);
    }

    /** A snapshot of the selection, as the context menus take it. */
    public Selection getSelection() {
        // DefaultSelection copies the lists, so the snapshot keeps this moment's selection after
        // later changes.
        return new DefaultSelection(vertices, edges);
    }

    public void setSelection(Collection<? extends MTCompleteVertex> newVertices, Collection<? extends MTCompleteEdge> newEdges) {
        // List.equals compares in order, so the same items in a different order count as a change
        // and notify. The arguments are wrapped so that any kind of Collection can be compared.
        if (vertices.equals(new ArrayList<>(newVertices)) && edges.equals(new ArrayList<>(newEdges))) {
            return;
        }
        vertices.clear();
        vertices.addAll(newVertices);
        edges.clear();
        edges.addAll(newEdges);
        SelectionEvent evt = new SelectionEvent(this);
        // Every listener gets the same event object, in the order the listeners were registered.
        listeners.forEach(l -> l.selectionChanged(evt));
    }

    /** Selects the vertex or relation alone; null clears. */
    public void select(Object item) {
        // An item that is neither a vertex nor a relation, or null, leaves both lists empty, so
        // the selection is cleared.
        List<MTCompleteVertex> vs = new ArrayList<>();
        List<MTCompleteEdge> es = new ArrayList<>();
        add(item, vs, es);
        setSelection(vs, es);
    }

    /** Adds the item to the selection, or takes it out when it is in it. */
    public void toggle(Object item) {
        List<MTCompleteVertex> vs = getVertices();
        List<MTCompleteEdge> es = getEdges();
        // Because of short-circuiting, the relations are searched only when the item was not a
        // vertex. For null or an item of another type, nothing is removed and add ignores it, so
        // setSelection sees no change.
        if (!vs.remove(item) && !es.remove(item)) {
            add(item, vs, es);
        }
        setSelection(vs, es);
    }

    public void clear() {
        setSelection(List.of(), List.of());
    }

    /**
     * Sorts the item into the matching list. Anything else is ignored without an error.
     */
    private static void add(Object item, List<MTCompleteVertex> vs, List<MTCompleteEdge> es) {
        if (item instanceof MTCompleteVertex) {
            vs.add((MTCompleteVertex) item);
        } else if (item instanceof MTCompleteEdge) {
            es.add((MTCompleteEdge) item);
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }
}
