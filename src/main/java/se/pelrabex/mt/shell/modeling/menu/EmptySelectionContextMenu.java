/*
 * Builds the context menu shown when the selection is empty, so its entries act on the whole
 * model. It first gathers entries from every registered ModelingActionProvider whose class name is
 * in the inherited compatibleActionProviders list, and gives each one the model's default error
 * handler. A group with Paste and Paste as copy follows. A third group with a lock entry is added
 * only when the model is editable, the store is remote and the model is not in the DRAFT workflow
 * state. Breakdowns are switched off for this menu.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.EditLockDialog;

class EmptySelectionContextMenu extends AbstractContextMenu
{

    EmptySelectionContextMenu(Selection selection)
    {
        super(selection);
    }

    @Override
    public String getTitle()
    {
        return getLangBundle().getString("Model");
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(Point location)
    {
        ArrayList<ModelingAction> actions = new ArrayList<>();
        // Provider entries come first, in service order. A provider whose fully qualified class
        // name is not listed contributes nothing, even if it returns actions.
        ExtensionFramework.getServices(ModelingActionProvider.class).stream().forEach(
                (provider) ->
                {
                    if (compatibleActionProviders.contains(provider.getClass().getName()))
                    {
                        provider
                                .getActionsForCompleteModel(controller.getModel().
                                        getModelData(),
                                        controller.getViewComponent(), location).
                                stream()
                                .map(action ->
                                {
                                    // The map step changes each provider action in place and
                                    // returns the same object, so every collected entry carries
                                    // the model's default error handler under the "error-handler"
                                    // key.
                                    action.getSwingAction().putValue("error-handler",
                                            controller.getModel().
                                                    getDefaultErrorHandler());
                                    return action;
                                }).forEach(action -> actions.add(action));
                    }
                }
        );

        // The group is added to the list before it is filled, so the paste entries added through
        // this reference still appear after the provider entries.
        ModelingActionGroup secondGroup = new ModelingActionGroup(true);
        actions.add(secondGroup);
        // The paste and paste-as-copy entries are both enabled from controller.canPaste(), read
        // once when the menu is built, not when the entry is clicked.
        secondGroup.addModelingAction(createPasteAction());
        secondGroup.addModelingAction(createPasteAsCopyAction());
        // All three conditions must hold. A local store, a read-only model or a DRAFT model gets
        // no lock group at all.
        if (controller.isEditable()
                && ExtensionFramework.getStore().isRemote()
                && controller.getModel().getModelData().
                        getWorkflowState() != WorkflowState.DRAFT)
        {
            ModelingActionGroup thirdGroup = new ModelingActionGroup(true);
            actions.add(thirdGroup);
            thirdGroup.addModelingAction(createLockAction(location));
        }
        return actions;
    }

    @Override
    protected boolean isBreakdownEnabled()
    {
        return false;
    }

    private ModelingAction createPasteAction()
    {
        Action pasteAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.paste();
            }
        };
        populateAction(pasteAction,
                getLangBundle().getString("Paste"),
                null,
                "clipboard_paste.png",
                se.pelrabex.mt.KeyboardShortcut.PASTE,
                controller.canPaste());
        return new ModelingAction(pasteAction);
    }

    private ModelingAction createLockAction(Point location)
    {
        Action lockAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The cast requires the view component's window to be a JFrame, and the dialog is
                // centred on that frame.
                JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(
                        controller.getViewComponent());
                // The lock state is read when the entry is clicked, so the dialog shows the state
                // at that moment rather than when the menu was opened.
                EditLockDialog ui = new EditLockDialog(controller.getModel().
                        getLockState(), parent);
                ui.setLocationRelativeTo(parent);
                ui.setVisible(true);
            }
        };
        // Passing true as the enabled flag is enough here, because the lock group is only built
        // once the editability check has passed.
        populateAction(lockAction,
                getLangBundle().getString("ToolbarActions.lockModel"),
                null, "lock3.png", null, true);
        return new ModelingAction(lockAction);
    }

    private ModelingAction createPasteAsCopyAction()
    {
        Action pasteAsCopyAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.pasteAsCopy();
            }
        };
        populateAction(pasteAsCopyAction,
                getLangBundle().getString("Paste_as_copy"), null,
                "clipboard_add.png",
                se.pelrabex.mt.KeyboardShortcut.PASTE_AS_COPY,
                controller.canPaste());
        return new ModelingAction(pasteAsCopyAction);
    }
}
