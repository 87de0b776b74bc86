/*
 * A popup that lists the workflow states the model can move to and moves it to the one the user
 * picks. The constructor shows a title with the current state and the user, then fetches the
 * transitions through a WorkChain and adds one link button per state once they arrive. A button
 * stores its state in chosen and closes the popup with true. onConfirm sends the transition for
 * chosen, clears the busy flag, reports any error and refreshes the model's revisions and
 * listeners.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.LanguageManager;

import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.server.workflow.WorkflowDataSource;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.buttons.UILinkButton;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The workflow moves that the server allows the user for the model, for the toolbar's workflow
 * button. Choosing one moves the model on the server; the open model follows, and the dashboard
 * lists the model by its new state when it next loads.
 */
public class WorkflowTransitionPopup extends UIPopup {

    private final DrawingBoardShell shell;
    private final DefaultModelingModel model;
    private final WorkflowDataSource workflow;
    private final ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
    /**
     * Written by a button's listener just before close(true) and read by onConfirm; it is null
     * until a button is pressed.
     */
    private WorkflowState chosen;

    public WorkflowTransitionPopup(DrawingBoardShell shell, DefaultModelingModel model, MTUserHeader user) {
        super(false, true);
        this.shell = shell;
        this.model = model;
        this.workflow = shell.getUiState().getWorkflowDataSource();
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        add(new JLabel(MessageFormat.format(bundle.getString("WorkflowTransitionPopup.title"),
                name(model.getModelData().getWorkflowState()), user == null ? "" : user.getFullName())));
        long id = model.getModelData().getID();
        WorkChain.start().make(() -> workflow.getTransitions(id)).send(states -> {
            // Bounds are taken before the buttons are added and pack resizes the popup, so
            // reposition gets the place the popup had before it grew.
            Rectangle before = getBounds();
            // With no transitions the popup shows a note instead of an empty area.
            if (states.isEmpty()) {
                add(new JLabel(bundle.getString("WorkflowTransitionPopup.none")));
            }
            for (WorkflowState state : states) {
                UILinkButton move = new UILinkButton(name(state));
                move.addActionListener(e -> {
                    chosen = state;
                    close(true);
                });
                add(move);
            }
            pack();
            reposition(before);
        }).done();
    }

    /** The state's name in the user interface language. */
    public static String name(WorkflowState state) {
        // ResourceBundle.getString throws MissingResourceException when a state has no
        // WorkflowState.<name> key.
        String key = "WorkflowState." + state.name();
        return LanguageManager.getInstance().getLanguageBundle().getString(key);
    }

    @Override
    protected void onConfirm() {
        long id = model.getModelData().getID();
        shell.setBusy(true);
        WorkChain.start().make(() -> {
            workflow.transition(id, chosen);
            return chosen;
        }).send((state, error) -> {
            // Busy is cleared on both paths, and on failure the cause's message is shown. The
            // revisions and model listeners are refreshed either way, so the open model reflects
            // the server whether or not the move went through.
            shell.setBusy(false);
            error.ifPresent(ex -> JOptionPane.showMessageDialog(shell.getShellFrame(), ex.getCause().getMessage()));
            model.getRevisionsModel().refresh();
            model.fireModelChanged();
        }).done();
    }

    /**
     * There is nothing to undo here, because the server is asked only in onConfirm.
     */
    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
