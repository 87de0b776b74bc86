/*
 * Gives an editor its model, store and language, answers hit tests at model points, and tells
 * registered listeners of changes.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.Point;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

/**
 * The model an editor shows, in the store's current content language.
 */
public interface ModelingModel {

    MTCompleteModel getModelData();

    MTStore getStore();

    MTLanguage getLanguage();

    /** The topmost vertex at the model point (or its label, with labels), none of those ignored. */
    MTCompleteVertex getVertex(Point point, boolean labels, List<?> ignored);

    /** The topmost relation whose path passes within the distance of the model point. */
    MTCompleteEdge getEdge(Point point, double distance);

    /**
     * Listeners receive ModelingModelEvents through the methods of ModelingModelListener.
     */
    void addModelingModelListener(ModelingModelListener listener);

    void removeModelingModelListener(ModelingModelListener listener);
}
