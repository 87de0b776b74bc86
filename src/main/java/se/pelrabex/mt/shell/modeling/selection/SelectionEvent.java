/*
 * Defines the event that a selection model sends to its listeners when the selection of an editor
 * changes.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.util.EventObject;

/**
 * The selection of an editor changed; the source is its selection model.
 */
public class SelectionEvent extends EventObject {

    public SelectionEvent(Object source) {
        super(source);
    }
}
