/*
 * Builds the context menu for a selection of several items, choosing its title and entries by
 * whether any vertices are selected. The constructor scans the selected vertices once and records
 * whether every symbol is readable by the user, and the copy/paste group uses that flag. With no
 * vertices the menu offers relation entries: switch type, reverse, an optional show-arrow entry,
 * label rotation, and remove. With vertices it offers align, then the copy/paste, appearance and
 * placement groups, and a fill entry when the editor config allows it.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;

class MultipleSelectionContextMenu extends AbstractContextMenu
{

    /**
     * Starts true, so a selection without vertices stays readable. It is only ever cleared, never
     * set back.
     */
    private boolean symbolReadable = true;

    MultipleSelectionContextMenu(Selection selection)
    {
        super(selection);
    // The loop does not stop early. A single unreadable symbol is enough to set the flag to false.
    for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.getSymbol().canUserRead())
            {
                this.symbolReadable = false;
            }
        }
    }

    @Override
    public String getTitle()
    {
        // The same empty-vertex test decides both the title and the entries in
        // createModelingActionsImpl, so the two always match.
        if (selection.getVertices().isEmpty())
        {
            return getLangBundle().getString("Relations");
        }
        else
        {
            return getLangBundle().getString("Objects");
        }
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(Point location)
    {
        ArrayList<ModelingAction> actions = new ArrayList<>();
        if (selection.getVertices().isEmpty())
        {
            List<ModelingAction> group = new ArrayList<>();
            group.add(createSwitchEdgeTypeAction());
            group.add(createReverse());
            if (controller.getEditorConfig().isShowArrowsEnabled())
            {
                group.add(createShowArrow());
            }
            group.add(new ModelingAction(createLabelRotationToggle()));
            // The relation entries share one group built with the inherited editable flag. The
            // remove entry is added outside it.
            actions.add(new ModelingActionGroup(group, editable));
            actions.add(createRemoveAction());
        }
        else
        {
            actions.add(createAlignAction());
            actions.add(new ModelingActionGroup(
                    buildCopyPasteGroup(symbolReadable), editable));
            actions.add(new ModelingActionGroup(buildAppearanceActions(),
                    editable));
            actions.add(new ModelingActionGroup(buildPlacementActions(),
                    editable));
            if (controller.getEditorConfig().isFillEnabled())
            {
                actions.add(new ModelingAction(buildFillAction()));
            }
        }
        return actions;
    }

    protected ModelingAction createAlignAction()
    {
        ModelingActionGroup group = new ModelingActionGroup(true);
        Action alignAction = new AbstractAction(getLangBundle().getString(
                "AlignEditor.align"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.showAlignEditor(true);
            }
        };
        // Align is enabled only when the model is editable and more than one vertex is not frozen.
        // For example, three selected vertices with two frozen leave one, so align is disabled.
        populateAction(alignAction, getLangBundle().getString(
                "AlignEditor.align"), null, "table_selection_row.png",
                se.pelrabex.mt.KeyboardShortcut.ALIGN, editable
                && getVertexCountNonFrozen() > 1);
        group.addModelingAction(new ModelingAction(alignAction));
        return group;
    }

    @Override
    protected boolean isBreakdownEnabled()
    {
        return false;
    }

    private Action buildFillAction()
    {
        String name = getLangBundle().getString("Fill");
        Action fillAction = new AbstractAction(name)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.fill();
            }
        };
        // Fill has no icon; the null is cast to String to pick the populateAction overload that
        // takes an icon name. It is enabled only when the model is editable, exactly two vertices
        // are selected and controller.canFill() agrees. With three vertices it is disabled.
        populateAction(fillAction, name, null,
                (String) null, null, editable
                && getVertexCount() == 2 && controller.canFill());
        return fillAction;
    }

}
