/*
 * Builds the right-click menu entries for a selection on a modeling canvas. The static create
 * method picks a concrete menu from the shape of the selection. The caller then passes a
 * controller and point to createModelingActions, which stores the controller, caches its
 * editability and hands off to the subclass hook. That hook assembles groups from the build
 * helpers and factories below. Each entry is a Swing AbstractAction whose actionPerformed
 * delegates to the controller, wrapped in a ModelingAction, and toggle entries derive their
 * checked state from whether every selected item already has the property.
 */
package se.pelrabex.mt.shell.modeling.menu;

import galvovan.language.LanguageManager;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class AbstractContextMenu
{
    /**
     * Holds the edges and vertices the menu acts on. It is fixed at construction and read by every
     * factory when it builds an entry and, in some entries, again when the entry is clicked.
     */
    protected Selection selection;
    /**
     * Set only through setController, so it is null until createModelingActions runs; every build
     * and factory method dereferences it and must be called after that.
     */
    protected DefaultModelingController controller;
    /**
     * Snapshot of controller.isEditable() taken in setController. Most factories gate their
     * enabled state on it, so a change in editability after the menu is built does not reach
     * entries already created.
     */
    protected boolean editable;

    protected final Set<String> compatibleActionProviders = Set.of(
            "se.pelrabex.mt.drawingboard.DrawingBoardActions",
            "se.pelrabex.swimlane.ui.ActionProvider",
            "se.pelrabex.stratsys.ui.StratsysModelingActions",
            "se.pelrabex.centuri.litesupport.CenturiActionProvider"
    );

    protected AbstractContextMenu(Selection selection)
    {
        this.selection = selection;
    }

    /**
     * Checks run in order: empty, single edge, single vertex, then multiple, and the first match
     * decides the subclass. If none of the four predicates holds, the method returns null, so
     * callers receive no menu in that case.
     */
    public static AbstractContextMenu create(Selection selection)
    {
        if (selection.isEmpty())
            return new EmptySelectionContextMenu(selection);

        if (selection.isSingleEdgeSelection())
            return new SingleEdgeSelectionContextMenu(selection);

        if (selection.isSingleVertexSelection())
            return new SingleVertexSelectionContextMenu(selection);

        if (selection.isMultipleSelection())
            return new MultipleSelectionContextMenu(selection);

        return null;
    }

    public abstract String getTitle();

    /**
     * Entry point for callers. The controller must be stored before the subclass hook runs,
     * because every helper it calls reads the controller field and the cached editable flag.
     */
    public List<ModelingAction> createModelingActions(
        DefaultModelingController controller, Point p)
    {
        setController(controller);
        return createModelingActionsImpl(p);
    }

    protected abstract List<ModelingAction> createModelingActionsImpl(Point p);

    /**
     * The bundle is looked up from the language manager on each call rather than cached, so labels
     * follow whatever language bundle the manager holds at build time.
     */
    protected ResourceBundle getLangBundle()
    {
        return LanguageManager.getInstance().getLanguageBundle();
    }

    /**
     * Unlike buildCopyPasteGroup, this hands the copy-special entry a fixed true, so its enabled
     * state here does not depend on editability or on the vertex count.
     */
    protected List<ModelingAction> buildCopySpecialGroup()
    {
        List<ModelingAction> actions = new ArrayList<>();
        actions.add(createCopySpecialAction(true));
        return actions;
    }

    protected List<ModelingAction> buildCopyPasteGroup(boolean enableEditActions)
    {
        List<ModelingAction> actions = new ArrayList<>();
        // Copy needs at least one vertex. For a selection of only edges, with enableEditActions
        // true, Copy and Cut come out disabled while Copy special (when configured) stays enabled.
        actions.add(createCopyAction(enableEditActions &&
            getVertexCount() > 0));
        if (controller.getEditorConfig().isCopyAsImageEnabled())
            actions.add(createCopySpecialAction(enableEditActions));
        // createCutAction also ANDs in the cached editable flag, so Cut is stricter than Copy: it
        // is enabled only when the model is editable, enableEditActions is true and a vertex is
        // selected.
        actions.add(createCutAction(enableEditActions &&
            getVertexCount() > 0));
        return actions;
    }

    /**
     * Restore size is always present. Constrain proportions depends only on the editor config,
     * while the label entries also depend on the selected vertices, and a selection with no
     * vertices never gets them because both label checks return false on an empty list.
     */
    protected List<ModelingAction> buildAppearanceActions()
    {
        List<ModelingAction> actions = new ArrayList<>();
        actions.add(createRestoreSizeAction());
        if (controller.getEditorConfig().isConstrainProportionsEnabled())
            actions.add(createLockProportionsAction());
        if (hasVisibleVertexLabels())
            actions.add(createCenterAlignLabelAction());
        if (hasHideableVertexLabels() && controller.getEditorConfig().isShowLabelEnabled())
            actions.add(createShowLabelAction());

        return actions;
    }

    /**
     * Entries appear in a fixed order: grid, freeze, holder, switch type, layers, remove. The
     * config-gated ones are skipped rather than disabled, while switch type and remove are always
     * appended.
     */
    protected List<ModelingAction> buildPlacementActions()
    {
        List<ModelingAction> actions = new ArrayList<>();

        if (controller.getEditorConfig().isGridEnabled())
            actions.add(createAlignToGridAction());

        if (controller.getEditorConfig().isFreezeEnabled())
            actions.add(createFreezeVertexAction());

        if (controller.getEditorConfig().isHolderEnabled())
            actions.add(createHolderAction());

        actions.add(createSwitchSymbolTypeAction());

        // A layer submenu is only added when the model has at least two layer types; with one type
        // there would be nothing to move to.
        if (controller.getEditorConfig().isLayersEnabled() &&
            controller.getModel().getLayerTypes().size() > 1)
        {
            actions.add(createLayerActions());
        }

        actions.add(createRemoveAction());

        return actions;
    }

    /**
     * Must run before any factory, since editable is computed here from the controller just
     * assigned.
     */
    protected void setController(DefaultModelingController controller)
    {
        this.controller = controller;
        editable = getEditable();
    }

    /**
     * Kept as a separate method so subclasses can change how editability is decided; setController
     * caches its result in the editable field.
     */
    protected boolean getEditable()
    {
        return controller.isEditable();
    }

    /**
     * Icon names are resolved under the icon:t24/ scheme, so for example "copy.png" becomes
     * icon:t24/copy.png wrapped in a HiDpiIcon. A null name stores no icon, and a null shortcut
     * leaves the accelerator unset.
     */
    protected void populateAction(Action action, String name,
        String desc, String iconName, KeyboardShortcut sc, boolean enabled)
    {
        action.putValue(Action.NAME, name);
        action.putValue(Action.SHORT_DESCRIPTION, desc);
        action.putValue(Action.SMALL_ICON, iconName == null ? null :
            new HiDpiIcon(URLS.createURL("icon:t24/" + iconName)));
        if (sc != null)
            action.putValue(Action.ACCELERATOR_KEY, sc.getKeyStroke());
        action.setEnabled(enabled);
    }

    /**
     * Same fill-in as the name-based overload, but the icon comes from a ready URL such as a layer
     * type's icon URL instead of a name under the t24 set.
     */
    protected void populateAction(Action action, String name,
        String desc, URL icon, KeyboardShortcut sc, boolean enabled)
    {
        action.putValue(Action.NAME, name);
        action.putValue(Action.SHORT_DESCRIPTION, desc);
        action.putValue(Action.SMALL_ICON, icon == null ? null :
            new HiDpiIcon(icon));
        if (sc != null)
            action.putValue(Action.ACCELERATOR_KEY, sc.getKeyStroke());
        action.setEnabled(enabled);
    }

    /**
     * Subclass hook consulted by createNewBreakdownAction; the "new breakdown" entry is enabled
     * only when this and the caller's editable argument are both true.
     */
    protected abstract boolean isBreakdownEnabled();

    protected int getVertexCount()
    {
        return selection.getVertices().size();
    }

    /**
     * Counts only vertices whose frozen flag is clear. For three selected vertices with one
     * frozen, the result is 2.
     */
    protected int getVertexCountNonFrozen()
    {
        int count = 0;
        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.isFrozen())
                count++;
        }
        return count;
    }

    /**
     * Returns true as soon as any shape of the vertex's drawable allows its fill or its stroke
     * paint to be transformed. A vertex with no drawable, or whose drawable reports zero shapes
     * for its bounds, yields false; the shape count is computed from the vertex bounds and
     * re-evaluated on each loop test.
     */
    protected boolean isColorTransformable(MTCompleteVertex vertex)
    {
        Drawable drawable = vertex.getDrawable();
        if (drawable != null)
        {
            for (int i = 0; i < drawable.getShapeCount(vertex.getBounds()); i++)
            {
                if (drawable.isPaintTransformable(Drawable.PaintMode.FILL, i) ||
                    drawable.isPaintTransformable(Drawable.PaintMode.STROKE, i))
                {
                    return true;
                }
            }
        }
        return false;
    }


    // Action factories

    protected ModelingAction createShowArrow()
    {
        // The edge list is copied when the menu is built, so the click acts on the edges selected
        // at that moment even if the selection changes before the click.
        final List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());

        boolean hide = true;

        // The flag stays true only when no selected edge hides its arrows. With two edges of which
        // one hides arrows, the flag becomes false, the entry is shown unchecked and a click
        // passes false to setEdgeHideArrows.
        for (MTCompleteEdge edge : edges)
        {
            if (edge.isHideArrows())
            {
                hide = false;
                break;
            }
        }

        final boolean hideArrows = hide;

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.setEdgeHideArrows(edges, hideArrows);
            }
        };
        populateAction(action, getLangBundle().getString("Show_arrow(s)"), null,
            "graph_connection.png", null, editable);
        // The same flag drives both the checked state and the value sent on click; false is stored
        // as null rather than Boolean.FALSE, which leaves the key without a value.
        action.putValue(Action.SELECTED_KEY, hideArrows ? true : null);

        return new ModelingAction(action);
    }

    private ModelingAction createCopyAction(boolean enabled)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.copy();
            }
        };
        populateAction(action, getLangBundle().getString("Copy"), null, "copy.png",
            KeyboardShortcut.COPY, enabled);
        return new ModelingAction(action);
    }

    protected ModelingAction createCopySpecialAction(boolean enabled)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.copySpecial();
            }
        };
        populateAction(action, getLangBundle().getString("Copy_special"), null, "copy_new.png",
            KeyboardShortcut.COPY_SPECIAL, enabled);
        return new ModelingAction(action);
    }

    protected ModelingAction createReverse()
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.reverseEdgeDirection();
            }
        };
        populateAction(action, getLangBundle().getString("edge.reverse"), null,
            "arrow_loop3.png", null, editable);
        return new ModelingAction(action);
    }

    /**
     * Returns a plain Action rather than a ModelingAction. Its enabled state calls getEditable()
     * directly instead of using the cached field, so it reads the controller's current editability
     * at build time.
     */
    public Action createLabelRotationToggle()
    {
        final String name = getLangBundle().getString("relation.label.turn.with.edge.path");
        Action ret = new AbstractAction(name)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.toggleEdgeLabelRotation();
            }
        };
        populateAction(ret, name, null, "text_refresh.png",
            KeyboardShortcut.EDGE_LABEL_ROTATION, getEditable());

        // Checked only when every selected edge already draws its label along the line; a single
        // edge with a horizontal label makes the entry unchecked. With no edges selected the loop
        // never runs and the entry shows as checked.
        boolean allOn = true;

        for (MTCompleteEdge edge : selection.getEdges())
        {
            if (!edge.isLabelAlongLine())
            {
                allOn = false;
                break;
            }
        }

        ret.putValue(Action.SELECTED_KEY, allOn ? true : null);

        return ret;
    }

    private ModelingAction createCutAction(boolean enabled)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.cut();
            }
        };
        populateAction(action, getLangBundle().getString("Cut"), null, "cut.png",
            KeyboardShortcut.CUT, editable && enabled);
        return new ModelingAction(action);
    }

    private ModelingAction createRestoreSizeAction()
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.setDefaultSize();
            }
        };
        // Disabled when the selection holds no vertices, since resizing applies to symbols; the
        // tooltip text comes from a second bundle key.
        populateAction(action, getLangBundle().getString("Set_default_size"),
            getLangBundle().getString("Set_the_size_of_this_symbol_to_default_size"),
            "fit_to_size.png", null, editable && getVertexCount() > 0);
        return new ModelingAction(action);
    }

    private ModelingAction createLockProportionsAction()
    {
        // Checked only if every selected vertex already has locked proportions. An empty vertex
        // list would leave this true, but the entry is then disabled by the vertex-count test
        // below.
        boolean allLocked = true;

        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.isLockedProportions())
            {
                allLocked = false;
                break;
            }
        }

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.lockProportions();
            }
        };
        populateAction(action, getLangBundle().getString("Constrain_Proportions"),
            getLangBundle().getString("Lock_the_ratio_of_width_to_height"), "lock.png",
            null, editable && getVertexCount() > 0);
        action.putValue(Action.SELECTED_KEY, allLocked ? true : null);

        return new ModelingAction(action);
    }

    private ModelingAction createCenterAlignLabelAction()
    {
        // Same all-or-nothing rule as the other toggles: one vertex with an off-centre label makes
        // the entry unchecked.
        boolean allCentered = true;

        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.isCenterLabel())
            {
                allCentered = false;
                break;
            }
        }

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.centerAlignLabel();
            }
        };

        populateAction(action, getLangBundle().getString("Center_align_label"),
            getLangBundle().getString("Center_the_label_over_the_symbol"),
            "text_align_center.png", KeyboardShortcut.CENTER_ALIGN_LABEL,
            editable && getVertexCount() > 0);

        action.putValue(Action.SELECTED_KEY, allCentered ? true : null);

        return new ModelingAction(action);
    }

    private ModelingAction createAlignToGridAction()
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.alignToGrid();
            }
        };
        // Also requires the grid singleton to be switched on at build time, so with the grid off
        // the entry is shown but greyed even when the config enables it.
        populateAction(action, getLangBundle().getString("Align_to_grid"),
            getLangBundle().getString("Snap_selection_to_grid"),
            "table.png", KeyboardShortcut.SNAP_TO_GRID,
            Grid.instance().isOn() && editable && getVertexCount() > 0);

        return new ModelingAction(action);
    }

    private ModelingAction createFreezeVertexAction()
    {
        // Checked only when every selected vertex is frozen; a mix of frozen and movable vertices
        // shows unchecked.
        boolean allFrozen = true;

        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.isFrozen())
            {
                allFrozen = false;
                break;
            }
        }

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.freeze();
            }
        };
        populateAction(action, getLangBundle().getString("Freeze"),
            getLangBundle().getString("Freezing_the_symbol_so_that_it_can_not_be_moved."),
            "snowflake.png", KeyboardShortcut.FREEZE, editable && getVertexCount() > 0);
        action.putValue(Action.SELECTED_KEY, allFrozen ? true : null);

        return new ModelingAction(action);
    }

    private ModelingAction createHolderAction()
    {
        // Checked only when every selected vertex is already a holder.
        boolean holder = true;

        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.isHolder())
            {
                holder = false;
                break;
            }
        }

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.holder();
            }
        };
        populateAction(action, getLangBundle().getString("Holder"),
            getLangBundle().getString("When_this_symbol_is_moved_symbols_on_top_of_it_will_also_be_moved."),
            "box_closed.png", null, editable && getVertexCount() > 0);
        action.putValue(Action.SELECTED_KEY, holder ? true : null);

        return new ModelingAction(action);
    }

    private ModelingAction createShowLabelAction()
    {
        // Checked only when every selected vertex currently shows its label. This entry is only
        // added when at least one vertex has a hideable label and the config allows it.
        boolean showLabel = true;

        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.isShowLabel())
            {
                showLabel = false;
                break;
            }
        }

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.showLabels();
            }
        };

        populateAction(action, getLangBundle().getString("Show_Label"), "",
            "text_view.png", null, editable && getVertexCount() > 0);

        action.putValue(Action.SELECTED_KEY, showLabel ? true : null);

        return new ModelingAction(action);
    }

    /**
     * The editable parameter shadows the field, so the remove entry follows the caller's value,
     * not the cached controller state. The group holds an open entry and a remove entry, and the
     * open entry is disabled when the breakdown is the model being edited.
     */
    protected ModelingAction createModelBreakdownAction(final MTCompleteVertex vertex,
        final MTModelHeader model, boolean editable)
    {
        String title = model.getTitle();

        // A non-null prefix is joined with a single space, so prefix "A" and title "Flow" give "A
        // Flow". The edge overload below uses the title alone.
        if (model.getPrefix() != null)
            title = model.getPrefix() + " " + title;

        ModelingActionGroup group = new ModelingActionGroup(title,
            controller.getDrawableIconFactory().createDrawableIcon(model.getType(),
            new Dimension(24, 24)), true);

        group.addModelingAction(createOpenAction(model,
            getLangBundle().getString("Breakdowns.open"), new HiDpiIcon(
            URLS.createURL("icon:t24/magnifying_glass.png"))));

        Action remove = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Removes the breakdown from the vertex's symbol, not from the vertex itself, so
                // it applies wherever that symbol is used.
                controller.removeBreakdown(vertex.getSymbol(), model);
            }
        };

        remove.putValue(Action.NAME, getLangBundle().getString("Breakdowns.remove"));
        remove.putValue(Action.SMALL_ICON,
            new HiDpiIcon(URLS.createURL("icon:t24/trash.png")));
        // The remove entry bypasses populateAction, so it has no tooltip or shortcut and its
        // enabled state comes only from the parameter.
        remove.setEnabled(editable);

        group.addModelingAction(new ModelingAction(remove));

        return group;
    }

    /**
     * Edge counterpart of the vertex overload. Here removeBreakdown receives the edge itself, and
     * the group title never carries a prefix.
     */
    protected ModelingAction createModelBreakdownAction(final MTCompleteEdge edge,
        final MTModelHeader model, boolean editable)
    {
        ModelingActionGroup group = new ModelingActionGroup(model.getTitle(),
            controller.getDrawableIconFactory().createDrawableIcon(model.getType(),
            new Dimension(24, 24)), true);

        group.addModelingAction(createOpenAction(model,
            getLangBundle().getString("Breakdowns.open"), new HiDpiIcon(
            URLS.createURL("icon:t24/magnifying_glass.png"))));

        Action remove = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.removeBreakdown(edge, model);
            }
        };

        remove.putValue(Action.NAME, getLangBundle().getString("Breakdowns.remove"));
        remove.putValue(Action.SMALL_ICON,
            new HiDpiIcon(URLS.createURL("icon:t24/trash.png")));
        remove.setEnabled(editable);

        group.addModelingAction(new ModelingAction(remove));

        return group;
    }

    protected ModelingAction createNewBreakdownAction(boolean editable)
    {
        // Both conditions must hold: the subclass must allow breakdowns and the caller must pass
        // editable true. The icon uses the o24 set, not the t24 set that populateAction uses.
        final boolean enabled = isBreakdownEnabled() && editable;

        AbstractAction action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.createBreakdown();
            }
        };

        action.putValue(AbstractAction.NAME, getLangBundle().getString("Breakdowns.new"));
        action.putValue(AbstractAction.SMALL_ICON,
            new HiDpiIcon(URLS.createURL("icon:o24/plus.png")));
        action.setEnabled(enabled);

        return new ModelingAction(action);
    }

    protected ModelingAction createRemoveAction()
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.remove();
            }
        };
        populateAction(action, getLangBundle().getString("Remove"), null,
            "trash.png", KeyboardShortcut.DELETE, editable);
        return new ModelingAction(action);
    }

    /**
     * The click point is captured so the controller knows where label editing was requested. The
     * entry's enabled state uses the editable parameter, which shadows the field.
     */
    protected ModelingAction createEditLabelAction(final Point location, boolean editable)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.editLabel(location);
            }
        };
        populateAction(action, getLangBundle().getString("Edit_label") + "...", null,
            "pencil.png", KeyboardShortcut.EDIT_LABEL, editable);

        return new ModelingAction(action);
    }

    /**
     * Builds a 16 by 16 icon from the symbol's variant and uses the symbol's own title as the
     * label.
     */
    protected ModelingAction createOpenAction(final MTSymbolHeader symbol)
    {
        return createOpenAction(symbol, symbol.getTitle(),
            controller.getDrawableIconFactory().createDrawableIcon(
            symbol.getVariant(), new Dimension(16, 16)));
    }

    protected ModelingAction createOpenAction(final MTSymbolHeader symbol, String title,
        Icon icon)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Opens the symbol in the shell's editor with zero offsets and no extra argument.
                // This entry is never disabled, unlike the model variant.
                controller.getShell().edit(symbol, 0, 0, null);
            }
        };

        action.putValue(Action.NAME, title);
        action.putValue(Action.SMALL_ICON, icon);

        return new ModelingAction(action);
    }

    protected ModelingAction createOpenAction(final MTDocumentHeader document)
    {
        // Label and icon come from the document header, with its icon URL wrapped in a HiDpiIcon.
        return createOpenAction(document, document.getTitle(),
            new HiDpiIcon(document.getIcon()));
    }

    protected ModelingAction createOpenAction(final MTDocumentHeader document, String title,
        Icon icon)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.getShell().edit(document, 0, 0, null);
            }
        };

        action.putValue(Action.NAME, title);
        action.putValue(Action.SMALL_ICON, icon);

        return new ModelingAction(action);
    }

    protected ModelingAction createOpenAction(final MTModelHeader model)
    {
        // The icon URL is derived from the model's type id under icon:model/24/.
        return createOpenAction(model, model.getTitle(),
            new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID())));
    }

    protected ModelingAction createOpenAction(final MTModelHeader model, String title,
        Icon icon)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.getShell().open(model);
            }
        };

        action.putValue(Action.NAME, title);
        action.putValue(Action.SMALL_ICON, icon);
        // Disabled when the target equals the model data the controller is currently showing, so
        // the menu does not offer to open the model already on screen.
        action.setEnabled(!model.equals(controller.getModel().getModelData()));

        return new ModelingAction(action);
    }

    /**
     * True on the first selected vertex whose label the model reports as hideable; an empty
     * selection returns false.
     */
    private boolean hasHideableVertexLabels()
    {
        for (MTCompleteVertex v : selection.getVertices())
        {
            if (controller.getModel().isLabelHideable(v))
                return true;
        }
        return false;
    }

    /**
     * True on the first selected vertex with a visible label; with no vertices this is false,
     * which keeps the center-label entry out of the menu.
     */
    private boolean hasVisibleVertexLabels()
    {
        for (MTCompleteVertex v : selection.getVertices())
        {
            if (controller.getModel().isLabelVisible(v))
                return true;
        }
        return false;
    }

    private ModelingAction createLayerActions()
    {
        // The whole submenu is disabled unless the model is editable and at least one vertex is
        // selected; individual layer entries only check editable.
        ModelingActionGroup group = new ModelingActionGroup(
            getLangBundle().getString("Move_to_layer"),
            new HiDpiIcon(URLS.createURL("icon:t24/layers.png")),
            editable && getVertexCount() > 0);
        List<MTLayerType> types = controller.getModel().getLayerTypes();
        // Add in reverse order
        for (int i = types.size() - 1; i >= 0; --i)
        {
            // For layer types A, B and C in the model's list, the submenu lists C, B, then A.
            group.addModelingAction(createChangeToLayerAction(types.get(i)));
        }
        return group;
    }

    private ModelingAction createChangeToLayerAction(final MTLayerType layerType)
    {
        // An entry is checked only when every selected vertex already sits on a layer of this
        // type. With vertices spread over two layers, no entry in the submenu is checked.
        boolean sameLayer = true;
        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.getLayer().getLayerType().equals(layerType))
            {
                sameLayer = false;
                break;
            }
        }

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.moveToLayer(layerType);
            }
        };
        populateAction(action, layerType.getTitle(), null,
            layerType.getIconURL(), null, editable);
        action.putValue(Action.SELECTED_KEY, sameLayer ? true : null);

        return new ModelingAction(action);
    }

    private ModelingAction createSwitchSymbolTypeAction()
    {
        // Changing the type is blocked if even one selected symbol's edit state is not editable,
        // on top of the model-level editable flag and a non-empty vertex list.
        boolean allSymbolsEditable = true;

        for (MTCompleteVertex vertex : selection.getVertices())
        {
            if (!vertex.getSymbol().getEditState().isEditable())
            {
                allSymbolsEditable = false;
                break;
            }
        }

        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.switchSymbolType();
            }
        };

        populateAction(action, getLangBundle().getString("Change_Symbol_Type..."),
            null, "objects_exchange.png", KeyboardShortcut.SWITCH_SYMBOL,
            editable && allSymbolsEditable && getVertexCount() > 0);

        return new ModelingAction(action);
    }

    protected ModelingAction createSwitchEdgeTypeAction()
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The edges are read from the selection at click time, not copied at build time as
                // in createShowArrow. Null and false are passed to the controller as they stand.
                controller.editEdges(selection.getEdges(), null, false);
            }
        };
        // Shares the SWITCH_SYMBOL shortcut with the symbol-type entry, so both entries display
        // the same accelerator.
        populateAction(action, getLangBundle().getString("Change_Relation_Type..."), null,
                "graph_connection.png", KeyboardShortcut.SWITCH_SYMBOL,
                editable);
        return new ModelingAction(action);
    }
}
