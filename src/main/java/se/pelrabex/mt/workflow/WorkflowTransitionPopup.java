package se.pelrabex.mt.workflow;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The workflow transitions of a model on a repository server, for the toolbar's workflow button.
 * The toolbar builds that button only where the repository configuration has revisions; the
 * server drawing board fills in the transitions. For now the popup is empty.
 */
public class WorkflowTransitionPopup extends UIPopup {

    public WorkflowTransitionPopup(DrawingBoardShell shell, DefaultModelingModel model, MTUserHeader user) {
        super(false, true);
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
