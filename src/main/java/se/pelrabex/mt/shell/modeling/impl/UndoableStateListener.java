package se.pelrabex.mt.shell.modeling.impl;

/**
 * Hears when what can be undone or redone changes.
 */
public interface UndoableStateListener {

    void undoableStateChanged();
}
