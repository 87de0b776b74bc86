/*
 * Declares the entries a provider plug-in adds: menu lists for a vertex, an edge or a whole model,
 * and one shortcut entry per key stroke or double-click on each. Every call also receives the
 * invoking component and the point.
 */
package se.pelrabex.extensions.ui;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * A plug-in that adds actions to the editor's menus and shortcuts.
 */
public interface ModelingActionProvider {

    List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point location);

    /**
     * Unlike the vertex and edge methods, this one may return a list of any ModelingAction
     * subtype, such as ModelingActionGroup.
     */
    List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker, Point location);

    List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point location);

    /** The action for a key or double-click on the vertex, or null. */
    ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke keyStroke,
            boolean doubleClick, Component invoker, Point location);

    ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke keyStroke,
            boolean doubleClick, Component invoker, Point location);

    ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke keyStroke,
            boolean doubleClick, Component invoker, Point location);
}
