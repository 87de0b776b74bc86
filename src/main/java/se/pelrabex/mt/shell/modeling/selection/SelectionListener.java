/*
 * Defines the callback that selection models call after each change of the selection.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.util.EventListener;

/**
 * Hears when the selection of an editor changes.
 */
public interface SelectionListener extends EventListener {

    void selectionChanged(SelectionEvent evt);
}
