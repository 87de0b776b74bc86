/*
 * Builds the context menu for a single selected relation (edge). The constructor keeps the
 * selection's first edge, and every entry acts on it. The menu starts with entries from compatible
 * ModelingActionProviders, each given the model's default error handler. Then come a breakdowns
 * and label group, an optional copy-special group, and a modify group of appearance,
 * control-point, type, direction, arrow, label-rotation and optional center-center router entries.
 * The menu ends with remove, and breakdowns are enabled.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class SingleEdgeSelectionContextMenu extends AbstractContextMenu
{

    private MTCompleteEdge edge;

    SingleEdgeSelectionContextMenu(Selection selection)
    {
        super(selection);
        // The selection must hold at least one edge, or next() throws NoSuchElementException. If
        // it holds more, only the first is used.
        this.edge = selection.getEdges().iterator().next();
    }

    @Override
    public String getTitle()
    {
        return getLangBundle().getString("Relation");
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(Point location)
    {
        ArrayList<ModelingAction> actions = new ArrayList<>();
        // Only providers whose class name is in compatibleActionProviders contribute. Each of
        // their actions gets the model's default error handler under the "error-handler" key
        // before it is added.
        for (ModelingActionProvider provider
                : ExtensionFramework.getServices(ModelingActionProvider.class))
        {
            if (compatibleActionProviders.contains(provider.getClass().getName()))
            {
                for (ModelingAction action
                        : provider.getActionsForCompleteEdge(edge,
                                controller.getViewComponent(), location))
                {
                    action.getSwingAction().putValue("error-handler",
                            controller.getModel().getDefaultErrorHandler());
                    actions.add(action);
                }
            }
        }
        actions.add(new ModelingActionGroup(
                buildBreakdownAndPropertiesGroup(location), editable));
        if (controller.getEditorConfig().isCopyAsImageEnabled())
        {
            actions.add(new ModelingActionGroup(buildCopySpecialGroup(),
                    editable));
        }

        // The modify group is created with the editable flag. Its entries are added one by one,
        // and the editor config decides whether the control-point and arrow entries are included.
        ModelingActionGroup modifyGroup = new ModelingActionGroup(editable);
        modifyGroup.addModelingAction(createAppearanceAction());
        if (controller.getEditorConfig().isAddControlPointsEnabled())
        {
            modifyGroup.addModelingAction(createNewControlPoint(location));
        }
        if (controller.getEditorConfig().isClearControlPointsEnabled())
        {
            modifyGroup.addModelingAction(createClearEdge());
        }
        modifyGroup.addModelingAction(createSwitchEdgeTypeAction());
        modifyGroup.addModelingAction(createReverse());
        if (controller.getEditorConfig().isShowArrowsEnabled())
        {
            modifyGroup.addModelingAction(createShowArrow());
        }
        modifyGroup.addModelingAction(new ModelingAction(
                createLabelRotationToggle()));

        // The center-center toggle is offered only when exactly two edge routers are available and
        // the repository configuration enables it. With one or three routers there is no entry.
        if (controller.getEdgeRouters().size() == 2)
        {
            RepositoryConfiguration conf = ExtensionFramework.getService(
                    RepositoryConfiguration.class);
            if (conf.isCenterCenterRelationsEnabled())
            {
                modifyGroup.addModelingAction(createCenterCenterAction(this.controller.
                    getEdgeRouters()));
            }
        }
        actions.add(modifyGroup);

        actions.add(createRemoveAction());
        return actions;
    }

    @Override
    protected boolean isBreakdownEnabled()
    {
        return true;
    }

    /**
     * When the editor config enables breakdowns, that entry comes before the edit-label entry.
     * Otherwise the group holds only the edit-label entry.
     */
    private List<ModelingAction> buildBreakdownAndPropertiesGroup(
            Point location)
    {
        List<ModelingAction> actions = new ArrayList<>();

        if (this.controller.getEditorConfig().isBreakdownsEnabled())
        {
            actions.add(createBreakdownsAction());
        }
        actions.add(createEditLabelAction(location, this.editable));
        return actions;
    }

    private ModelingAction createBreakdownsAction()
    {
        final Icon icon = new HiDpiIcon(URLS.createURL(
                "icon:t24/nav_down.png"));
        // The breakdown submenu's entries are built by loadChildren from
        // edge.findBreakdownHeaders(), not while the rest of the menu is being built.
        return new LazyModelingActionGroup(getLangBundle().getString(
                "Breakdowns.title"), icon, true)
        {
            @Override
            public List<ModelingAction> loadChildren() throws Exception
            {
                List<ModelingAction> result = new ArrayList<>();
                ModelingActionGroup modelsGroup = new ModelingActionGroup(true);
                for (MTModelHeader model : edge.findBreakdownHeaders())
                {
                    // The header equal to the edge's own model is skipped, so the current model is
                    // not offered as a breakdown of itself.
                    if (!model.equals(edge.getModel()))
                    {
                        modelsGroup.addModelingAction(createModelBreakdownAction(
                                edge, model, editable));
                    }
                }
                // An empty models group is left out, but the new-breakdown entry is always added
                // last.
                if (!modelsGroup.getChildren().isEmpty())
                {
                    result.add(modelsGroup);
                }
                result.add(createNewBreakdownAction(editable));
                return result;
            }
        };
    }

    private ModelingAction createClearEdge()
    {
        Action clearEdgeAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.clearSelectedEdge();
            }
        };
        populateAction(clearEdgeAction,
                getLangBundle().getString("Clear_control_points"),
                getLangBundle().getString("Remove_all_control_points_from_selected_edges"),
                "graph_connection_delete.png",
                se.pelrabex.mt.KeyboardShortcut.CLEAR_CONTROL_POINTS,
                this.editable);
        return new ModelingAction(clearEdgeAction);
    }

    private ModelingAction createNewControlPoint(final Point position)
    {
        Action controlPointAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The control point is placed at the location the menu was built for, captured
                // here as position, not at the pointer position at click time.
                controller.newControlPoint(position);
            }
        };
        populateAction(controlPointAction,
                getLangBundle().getString("Add_control_point"), null,
                "graph_connection_add.png", null, this.editable);
        return new ModelingAction(controlPointAction);
    }

    private ModelingAction createCenterCenterAction(Set<EdgeRouter> routers)
    {
        // Both routers are found by fixed ID among the available routers. Either one is null if no
        // router has that ID.
        final EdgeRouter defaultRouter = routers.stream().
                filter(r -> "se.pelrabex.mt.router.def.router".equals(r.
                getID())).findAny().orElse(null);
        final EdgeRouter centerRouter = routers.stream().
                filter(r -> "net.steamingbeans.ccedgerouter.router".equals(r.
                getID())).findAny().orElse(null);
        // The toggle's state is fixed when the menu is built. It is false when no center-center
        // router exists, even if the edge uses some other router.
        final boolean isCenter = centerRouter != null && edge.getEdgeRouter().getID().equals(
                centerRouter.getID());

        // Toggles between the default router and the center-center router
        Action centerCenterAction = new AbstractAction(
                "Center-center", new HiDpiIcon(URLS.createURL(
                                "icon:t24/vector_line.png")))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Clicking switches a center-routed edge back to the default router and moves any
                // other edge to the center-center router.
                controller.setEdgeRouterOnSelectedEdge(isCenter ? defaultRouter :
                                centerRouter);
            }
        };
        // TRUE shows the entry as checked. Otherwise null is stored and no selected state is
        // shown.
        centerCenterAction.putValue(Action.SELECTED_KEY,
                isCenter ? Boolean.TRUE : null);
        // Like the other entries of its section, it changes the model, so only where editable,
        // and only with both routers to toggle between.
        centerCenterAction.setEnabled(editable && defaultRouter != null && centerRouter != null);
        return new ModelingAction(centerCenterAction);
    }

    private ModelingAction createAppearanceAction()
    {
        Action appearanceAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.editEdgeAppearance();

            }
        };
        // "..." is appended to the label because clicking opens the appearance editor rather than
        // changing the edge directly.
        populateAction(appearanceAction,
                getLangBundle().getString("Appearance") + "...", null,
                "painters_palette.png", null, this.editable);
        return new ModelingAction(appearanceAction);
    }

}
