/*
 * Wraps a single Swing action so that plain entries and groups, which extend this class, can share
 * one entry type.
 */
package se.pelrabex.extensions.ui;

import javax.swing.Action;

/**
 * One entry of a toolbar or menu: a Swing action offered by the editor or a provider.
 */
public class ModelingAction {

    private final Action swingAction;

    public ModelingAction(Action swingAction) {
        this.swingAction = swingAction;
    }

    public Action getSwingAction() {
        return swingAction;
    }
}
