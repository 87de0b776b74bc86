/*
 * The events a ModelingModel sends, one method per kind. Each method receives the
 * ModelingModelEvent whose ID names what happened.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.EventListener;

/**
 * Hears of the changes of a modeling model.
 */
public interface ModelingModelListener extends EventListener {

    void languageChanged(ModelingModelEvent evt);

    void symbolTypesChanged(ModelingModelEvent evt);

    void modelLoaded(ModelingModelEvent evt);

    void modelFailed(ModelingModelEvent evt);

    /** The content or title changed ({@link ModelingModelEvent#MODEL_CHANGED}), or the page must close. */
    void modelChanged(ModelingModelEvent evt);

    void edgeTypesChanged(ModelingModelEvent evt);
}
