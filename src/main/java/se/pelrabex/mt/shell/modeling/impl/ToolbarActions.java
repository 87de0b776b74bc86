/*
 * Builds the three toolbar groups of the modeling editor (functions, symbols and relations, model)
 * as Swing actions, and keeps their enabled and selected states in step with the controller.
 * createActions first drops any listeners from a previous build, then fills the action fields
 * while building the groups, and only then registers clipboard, selection, undo and property
 * listeners that write to those fields. Tool tips made by getTooltipText record a shortcut under
 * the tool tip text, and createAction reads it back as the accelerator. dispose must be called to
 * unregister the listeners once the toolbar is no longer used.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationManager;
import galvovan.gui.SwitchLanguagePopup;
import galvovan.language.LanguageManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.LayerPopup;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.decorators.ModelingViewSettings;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.workflow.WorkflowTransitionPopup;

/**
 * Holds the toolbar actions of one modeling editor; the action fields are set by createActions and
 * read by the listeners below, so the listeners must only be registered after the fields are
 * filled.
 */
public class ToolbarActions
{

    /**
     * Source of every enabled state and target of every button press.
     */
    private final DefaultModelingController controller;

    /**
     * Used to transform symbol icons and passed to the view settings popup.
     */
    private final DefaultModelingView view;

    private final DefaultModelingModel model;

    /**
     * Stored as the cast type so its snap manager and edit method can be used by the actions.
     */
    private final DrawingBoardShell shell;

    private final DrawableIconFactory drawableIconFactory;

    /**
     * Stays null when the repository configuration does not enable quick draw, so every use must
     * check for null.
     */
    private Action toggleQuickDrawAction;

    /**
     * The paste, copy, cut, remove, undo and redo fields are assigned inside createFunctionsGroup
     * and later updated by the listeners, which dereference them without null checks.
     */
    private Action pasteAction;

    private Action copyAction;

    private Action cutAction;

    private Action removeAction;

    private Action undoAction;

    private Action redoAction;

    /**
     * Null unless the repository uses revisions and the model's workflow state is not NEW;
     * showWorkflow checks for that.
     */
    private Action workflowAction;

    /** Keeps the language button's flag in step; replaced each time the actions are made. */
    private ModelingModelListener languageListener;

    /** The shortcut that each tool tip shows; the action made with the tool tip takes it as its key. */
    private final Map<String, KeyboardShortcut> shortcuts = new HashMap<>();

    /**
     * Set by addListeners and cleared by removeListeners, so removing before any build, or twice,
     * unregisters nothing.
     */
    private boolean listenersAdded = false;

    /**
     * Re-evaluates paste on each change of the system clipboard's data flavors, e.g. after text is
     * copied in another program.
     */
    private final FlavorListener flavorListener = new FlavorListener()
    {
        
        @Override
        public void flavorsChanged(FlavorEvent e)
        {
            // Reads pasteAction, so this listener must only be registered after the functions
            // group has been built.
            pasteAction.setEnabled(controller.canPaste());
        }
    };

    /**
     * Re-evaluates copy, cut and remove whenever the controller's selection changes, because all
     * three depend on what is selected.
     */
    private final SelectionListener selectionListener = new SelectionListener()
    {

        @Override
        public void selectionChanged(SelectionEvent evt)
        {
            copyAction.setEnabled(controller.canCopy());
            cutAction.setEnabled(controller.canCut());
            removeAction.setEnabled(controller.canRemove());
        }
    };

    /**
     * Re-evaluates undo and redo after each change of the controller's undoable state.
     */
    private final UndoableStateListener undoListener = new UndoableStateListener()
    {

        @Override
        public void undoableStateChanged()
        {
            undoAction.setEnabled(controller.canUndo());
            redoAction.setEnabled(controller.canRedo());
        }
    };

    /**
     * Keeps the collaborators for later use by the actions; a shell that is not a
     * DrawingBoardShell makes the cast throw ClassCastException.
     */
    public ToolbarActions(DefaultModelingController controller, DefaultModelingView view, DefaultModelingModel model,
                          Shell shell, DrawableIconFactory drawableIconFactory)
    {
        this.controller = controller;
        this.view = view;
        this.model = model;
        this.shell = (DrawingBoardShell)shell;
        this.drawableIconFactory = drawableIconFactory;
    }

    /**
     * Rebuilds every group from scratch and returns them in toolbar order: functions, symbols,
     * model. The old listeners are removed first so a rebuild never registers them twice, and the
     * new ones are added only after all action fields are assigned.
     */
    public List<ModelingActionGroup> createActions(List<SymbolType> symbolTypes,
                                                   Collection<EdgeType> edgeTypes,
                                                   Collection<EdgeRouter> routers, 
                                                   Collection<MTLanguage> languages,
                                                   Collection<MTLayerType> layerTypes,
                                                   List<ModelingActionGroup> externalFunctionGroups)
    {
        removeListeners();
        List<ModelingActionGroup> result = 
            Arrays.asList(
                createFunctionsGroup(externalFunctionGroups),
                createSymbolsGroup(symbolTypes, edgeTypes, routers),
                createModelGroup(languages, layerTypes)
                );
        // Must follow the group builds: the listeners write to the action fields, which are null
        // before the first build.
        addListeners();
        return result;
    }

    /**
     * Opens the workflow popup as if its button had been pressed, using the component stored under
     * "source" as the event source; the popup code casts that source to JComponent, so without it
     * nothing is shown.
     */
    public void showWorkflow()
    {
        if (workflowAction != null) {
            Object source = workflowAction.getValue("source");
            if (source != null) {
                workflowAction.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, null));
            }
        }
    }
    
    /**
     * Unregisters everything added by the last createActions, including the language listener on
     * the model.
     */
    public void dispose()
    {
        removeListeners();
    }

    /**
     * Fetched on every call, so the texts follow the language currently set in the language
     * manager.
     */
    private ResourceBundle getLangBundle()
    {
        return LanguageManager.getInstance().getLanguageBundle();
    }

    /**
     * Registers the listeners on the system clipboard, the selection model, the controller and the
     * application properties; the quick draw listener reacts to the "deactivatedDecorators"
     * property.
     */
    private void addListeners()
    {
        Toolkit.getDefaultToolkit()
               .getSystemClipboard()
               .addFlavorListener(flavorListener);
        controller.getSelectionModel()
                  .addSelectionListener(selectionListener);
        controller.addUndoableStateListener(undoListener);
        ApplicationProperties.addPropertyChangeListener("deactivatedDecorators", quickDrawListener);
        listenersAdded = true;
    }

    /**
     * Also removes languageListener, which is registered by createModelGroup rather than by
     * addListeners.
     */
    private void removeListeners()
    {
        if (listenersAdded) {
            Toolkit.getDefaultToolkit()
                   .getSystemClipboard()
                   .removeFlavorListener(flavorListener);
            controller.getSelectionModel()
                      .removeSelectionListener(selectionListener);
            controller.removeUndoableStateListener(undoListener);
            ApplicationProperties.removePropertyChangeListener("deactivatedDecorators", quickDrawListener);
            controller.getModel().removeModelingModelListener(languageListener);
            listenersAdded = false;
        }
    }

    /**
     * Builds the right-aligned group holding the language button and, when there are several layer
     * types, the layer button. When the repository UUID equals "lite" the group is returned empty.
     */
    private ModelingActionGroup createModelGroup(Collection<MTLanguage> languages,
                                                 Collection<MTLayerType> layerTypes)
    {
        ModelingActionGroup modelGroup = new ModelingActionGroup(true);
        modelGroup.setAlignment(ModelingActionGroup.PreferredAlignment.RIGHT);
        if (controller.getRepository().getUUID().equals("lite")) {
            return modelGroup;
        }

        // select a language if more than one is present
        final Action languageAction = 
        createAction(
            getLangBundle().getString("Languages"),
            new HiDpiIcon(controller.getModel().getLanguage().getLocale().getIconURL(24)),
            true, false,
            (e) -> {
                // With one language or none the button does nothing when pressed.
                if (languages.size() > 1) {
                    JComponent button = (JComponent)e.getSource();
                    Rectangle bounds = button.getBounds();
                    SwitchLanguagePopup languagePopup = new SwitchLanguagePopup(Application.getMainFrame(),
                                                                                model.getStore());
                    languagePopup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                    // Anchors the popup at the centre of the button's lower edge, e.g. at (16, 32)
                    // for a 32 by 32 button, with its arrow pointing up at the button.
                    languagePopup.show(button, bounds.width / 2, bounds.height);
                }
            });
        // The listener is kept in the field as it is registered so removeListeners can unregister
        // it on the next build or on dispose.
        controller.getModel()
                  .addModelingModelListener(languageListener = new ModelingModelListener()
                  {
                      
                      // Only language changes matter here; the other model events are ignored.
                      @Override
                      public void languageChanged(ModelingModelEvent evt)
                      {
                          languageAction.putValue(Action.SMALL_ICON, 
                                                  new HiDpiIcon(controller.getModel().getLanguage().getLocale().getIconURL(24)));
                      }
                      
                      @Override
                      public void symbolTypesChanged(ModelingModelEvent evt)
                      {
                      }
                      
                      @Override
                      public void modelLoaded(ModelingModelEvent evt)
                      {
                      }
                      
                      @Override
                      public void modelFailed(ModelingModelEvent evt)
                      {
                      }
                      
                      @Override
                      public void modelChanged(ModelingModelEvent evt)
                      {
                      }
                      
                      @Override
                      public void edgeTypesChanged(ModelingModelEvent evt)
                      {
                      }
                  });
        modelGroup.addModelingAction(new ModelingAction(languageAction));
        // only show layer menu if more than one layer type is present
        if (layerTypes.size() > 1) {
            // Pressing opens a layer popup for the model and its store, anchored below the
            // button's centre like the language popup.
            Action layerAction = 
            createAction(
                getLangBundle().getString("[Layers]"),
                new HiDpiIcon(
                URLS.createURL("icon:o24/layers.png")),
                true, false,
                (e) -> {
                    JComponent button = (JComponent)e.getSource();
                    Rectangle bounds = button.getBounds();
                    LayerPopup layerPopup = new LayerPopup(Application.getMainFrame(),
                                                           model, model.getStore());
                    layerPopup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                    layerPopup.show(button, bounds.width / 2, bounds.height, true);
                });
            modelGroup.addModelingAction(new ModelingAction(layerAction));
        }

        return modelGroup;
    }

    /**
     * Builds the left-hand group: refresh, then the optional workflow and versions buttons,
     * remove, copy, cut, paste, undo, redo, optional quick draw, optional view settings, zoom, and
     * last the external groups in list order. Each editing action starts with the controller's
     * current answer and is then kept up to date by the listeners.
     */
    private ModelingActionGroup createFunctionsGroup(List<ModelingActionGroup> externalFunctionGroups)
    {
        ModelingActionGroup functionsGroup = new ModelingActionGroup(true);

        // The tool tip carries the refresh shortcut, so createAction also sets it as the
        // accelerator.
        functionsGroup.addModelingAction(new ModelingAction(createAction(
            getTooltipText(getLangBundle().getString("Refresh_from_database"), KeyboardShortcut.REFRESH_VIEW),
            new HiDpiIcon(
            URLS.createURL("icon:t24/refresh.png")),
            true, false,
            (e) -> controller.reload())));

        // Workflow buttons need a model that has left the NEW state and a repository with
        // revisions.
        if (WorkflowState.NEW != controller.getModel().getModelData().getWorkflowState()
            && RepositoryConfigurationManager.instance().isRevisions()) {
            Icon icon = new HiDpiIcon(
            URLS.createURL("icon:o24/workflow.png"));
            // The workflow button is enabled only when the model's revision number equals the
            // current revision of the revisions model, e.g. model revision 3 with current revision
            // 5 gives a disabled button.
            functionsGroup.addModelingAction(
                new ModelingAction(
                    workflowAction
                    = createAction(
                    getLangBundle().getString("ToolbarActions.maintenanceFlow"), icon,
                    controller.getModel().getModelData().getRevision().getRevision() 
                        == controller.getModel().getRevisionsModel().getCurrentRevision().getRevision(),
                    false,
                    (e) -> {
                        JComponent button = (JComponent)e.getSource();
                        Rectangle bounds = button.getBounds();
                        WorkflowTransitionPopup ui = 
                            new WorkflowTransitionPopup(shell, controller.getModel(), getCurrentUser());
                        ui.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                        ui.show(button, bounds.width / 2, bounds.height);
                    })));

            // The versions button is added when the revision is not the first one or is locked,
            // and opens the shell's "revisions" editor for the model data.
            if (!controller.getModel()
                           .getModelData()
                           .getRevision()
                           .isFirst()
                || controller.getModel()
                             .getModelData()
                             .getRevision()
                             .isLocked()) {
                icon = new HiDpiIcon(
                URLS.createURL("icon:o24/clock_back.png"));
                functionsGroup.addModelingAction(new ModelingAction(createAction(getLangBundle().getString("ToolbarActions.versions"), icon, true, false,
                                                                                 (e) -> shell.edit(model.getModelData(), "revisions"))));
            }
        }

        // Each action below is stored in its field as it is created so the listeners can later
        // change its enabled state.
        functionsGroup.addModelingAction(new ModelingAction(removeAction = createAction(
            getTooltipText(getLangBundle().getString("Remove_selected_objects"), KeyboardShortcut.DELETE),
            new HiDpiIcon(
            URLS.createURL("icon:t24/trash.png")),
            controller.canRemove(),
            false,
            (e) -> controller.remove())));

        functionsGroup.addModelingAction(new ModelingAction(copyAction = createAction(
            getTooltipText(getLangBundle().getString("Copy"), KeyboardShortcut.COPY),
            new HiDpiIcon(
            URLS.createURL("icon:t24/copy.png")),
            controller.canCopy(),
            false,
            (e) -> controller.copy())));

        functionsGroup.addModelingAction(new ModelingAction(cutAction = createAction(
            getTooltipText(getLangBundle().getString("Cut"), KeyboardShortcut.CUT),
            new HiDpiIcon(
            URLS.createURL("icon:t24/cut.png")),
            controller.canCut(),
            false,
            (e) -> controller.cut())));

        functionsGroup.addModelingAction(new ModelingAction(pasteAction = createAction(
            getTooltipText(getLangBundle().getString("Paste"), KeyboardShortcut.PASTE),
            new HiDpiIcon(
            URLS.createURL("icon:t24/clipboard_paste.png")),
            controller.canPaste(),
            false,
            (e) -> controller.paste())));

        functionsGroup.addModelingAction(new ModelingAction(undoAction = createAction(
            getTooltipText(getLangBundle().getString("Undo"), KeyboardShortcut.UNDO),
            new HiDpiIcon(
            URLS.createURL("icon:t24/undo.png")),
            controller.canUndo(),
            false,
            (e) -> controller.undo())));

        functionsGroup.addModelingAction(new ModelingAction(redoAction = createAction(
            getTooltipText(getLangBundle().getString("Redo"), KeyboardShortcut.REDO),
            new HiDpiIcon(
            URLS.createURL("icon:t24/redo.png")),
            controller.canRedo(),
            false,
            (e) -> controller.redo())));

        // Created enabled only for an editable model and selected when quick draw is on; pressing
        // flips the controller's quick draw flag.
        if (RepositoryConfigurationManager.instance().isQuickdraw()) {
            functionsGroup.addModelingAction(new ModelingAction(toggleQuickDrawAction = createAction(
                getTooltipText(getLangBundle().getString("QuickDrawShortcut"), KeyboardShortcut.TOGGLE_QUICKDRAW),
                new HiDpiIcon(
                URLS.createURL("icon:t24/flash.png")),
                controller.isEditable(),
                controller.isQuickDrawEnabled(),
                (e) -> controller.setQuickDrawEnabled(!controller.isQuickDrawEnabled()))));
        }

        // The gearwheel icon is made even when the settings button is not added.
        Icon icon = new HiDpiIcon(
        URLS.createURL("icon:t24/gearwheel.png"));
        // settings action
        if (controller.getEditorConfig().isSettingsEnabled()) {
            functionsGroup.addModelingAction(
                new ModelingAction(createAction(getLangBundle().getString("ToolbarActions.viewSettings"), icon, true, false, (e) -> {
                    JComponent button = (JComponent)e.getSource();
                    Rectangle bounds = button.getBounds();
                    // The settings popup gets the controller, the shell's snap manager, the view
                    // and the controller's decorator filter.
                    ModelingViewSettings editor = new ModelingViewSettings(controller,
                                                                           shell.getSnapManager(),
                                                                           view,
                                                                           controller.getDecoratorFilter());
                    editor.show(button, bounds.width / 2, bounds.height);
                })));
        }

        // A malformed URL gives a null icon instead of an exception; the tool tip "Zoom" has no
        // recorded shortcut, so this action gets no accelerator.
        Icon zoomIcon = getURLIcon("icon:t24/zoom_in.png");
        functionsGroup.addModelingAction(new ModelingAction(
            createAction(
                "Zoom", zoomIcon, true, false,
                (e) -> {
                    JComponent button = (JComponent)e.getSource();
                    Rectangle bounds = button.getBounds();
                    ZoomView editor = new ZoomView(controller);
                    editor.show(button, bounds.width / 2, bounds.height);
                })));

        // External groups are added as single entries, after all built-in buttons.
        externalFunctionGroups
            .stream()
            .forEach((group) -> functionsGroup.addModelingAction(group));
        return functionsGroup;
    }

    /**
     * Builds the group of relation buttons, one per usable router, followed by a group of symbol
     * buttons organised by each type's group parent.
     */
    private ModelingActionGroup createSymbolsGroup(List<SymbolType> symbolTypes,
            Collection<EdgeType> edgeTypes, Collection<EdgeRouter> routers)
    {
        ModelingActionGroup topLevelGroup = new ModelingActionGroup(true);
        List<EdgeRouter> sortedRouters = new ArrayList<>();
        // A router whose ID matches the first case is kept only when the repository configuration
        // reports center-center relations; all other routers are always kept.
        for (final EdgeRouter r : routers) {
            switch (r.getID()) {
                case "net.steamingbeans.ccedgerouter.router":
                    if (RepositoryConfigurationManager.instance().isCenterCenterRelations()) {
                        sortedRouters.add(r);
                    }
                    break;
                default:
                    sortedRouters.add(r);
                    break;
            }
        }
        // The router with the compared ID is placed first; the rest are ordered by name in the
        // default locale, ignoring case, e.g. "orthogonal" before "Straight".
        Collections.sort(sortedRouters,
                (a, b) -> {
                    if ("se.pelrabex.mt.router.def.router".equals(a.getID()))
                        return -1;
                    if ("se.pelrabex.mt.router.def.router".equals(b.getID()))
                        return 1;
                    return a.getName(Locale.getDefault())
                            .compareToIgnoreCase(b.getName(Locale.getDefault()));
                });
        // A relation button is offered only when there is at least one edge type and at least one
        // router left after the filter.
        if (!sortedRouters.isEmpty() && !edgeTypes.isEmpty()) {
            ModelingActionGroup routerGroup = new ModelingActionGroup(true);
            routerGroup.setSelectWithNumKeys(false);
            // A single router gives one relation button with an empty title; several routers give
            // a sub-group with one button per router, titled by its name.
            if (sortedRouters.size() == 1) {
                routerGroup.addModelingAction(
                        createRelationAction(edgeTypes, sortedRouters.iterator()
                                .next(), ""));
            } else {
                List<ModelingAction> subActions = new ArrayList<>();
                sortedRouters.forEach((router) -> {
                    subActions.add(createRelationAction(edgeTypes, router, router.getName(Locale.getDefault())));
                });
                routerGroup.addModelingAction(
                        new ModelingActionGroup(subActions, controller.isEditable()));
            }
            topLevelGroup.addModelingAction(routerGroup);
        }

        ModelingActionGroup symbolsGroup;

        // Maps each group parent to the variants of all types under it; the linked map keeps the
        // order in which parents are first met in symbolTypes.
        Map<SymbolType, List<SymbolVariant>> groupMap = new LinkedHashMap<>();

        symbolTypes.stream()
                   .forEach((type) -> {
                       // Types sharing a parent add to the same list, e.g. types B and C both
                       // under A give A mapped to B's variants followed by C's.
                       List<SymbolVariant> list = groupMap.get(type.getGroupParent());
                       if (list == null) {
                           list = new ArrayList<>();
                           groupMap.put(type.getGroupParent(), list);
                       }
                       for (SymbolVariant variant : type.getVariants()) {
                           list.add(variant);
                       }
                   });

        symbolsGroup = new ModelingActionGroup(true);
        // Symbol buttons can be chosen with the number keys, while the relation group has that
        // turned off.
        symbolsGroup.setSelectWithNumKeys(true);
        topLevelGroup.addModelingAction(symbolsGroup);

        groupMap.entrySet()
                .stream()
                .forEach((entry) -> {
                    List<SymbolVariant> subGroup = entry.getValue();
                    // A parent with exactly one variant becomes a plain button; more variants
                    // become a sub-group enabled only for an editable model.
                    if (subGroup.size() == 1) {
                        symbolsGroup.addModelingAction(createSymbolAction(subGroup.get(0)));
                    } else {
                        List<ModelingAction> subActions = new ArrayList<>();
                        Set<String> addedVariants = new HashSet<>();
                        // start with parent, if present
                        if (symbolTypes.contains(entry.getKey())) {
                            entry.getKey()
                                 .getVariants()
                                 .stream()
                                 .map((variant) -> {
                                     subActions.add(createSymbolAction(variant));
                                     return variant;
                                 })
                                 .forEach((variant) -> addedVariants.add(variant.getID()));
                        }
                        subGroup.stream()
                                .filter((variant) -> !addedVariants.contains(variant.getID()))
                                .forEach((variant) -> subActions.add(createSymbolAction(variant)));
                        symbolsGroup.addModelingAction(
                                new ModelingActionGroup(subActions, controller.isEditable()));
                    }
                });
        return topLevelGroup;
    }

    /**
     * Makes a button that asks the controller to place the given variant; its icon is a 26 by 26
     * drawing of the variant, passed through the view's icon transform.
     */
    private ModelingAction createSymbolAction(final SymbolVariant variant)
    {

        Action action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                controller.placeSymbol(variant);
            }
        };

        action.putValue(Action.NAME, variant.getName());
        action.putValue(Action.SHORT_DESCRIPTION, variant.getName());
        Icon icon = drawableIconFactory.createDrawableIcon(variant, new Dimension(26, 26));
        icon = view.transformSymbolIcon(variant, icon);
        action.putValue(Action.SMALL_ICON, icon);

        // The long description is set only when the variant's type has a description.
        variant.getType()
               .getDescription()
               .ifPresent((s) -> action.putValue(Action.LONG_DESCRIPTION, s));
        // The enabled state is fixed at creation time from the controller's editable flag; the
        // listeners here do not update it.
        action.setEnabled(controller.isEditable());
        // Stores the variant ID under "typeID" on the action.
        action.putValue("typeID", variant.getID());
        return new ModelingAction(action);
    }

    /**
     * Makes a button that selects the router on the controller and then starts placing a relation,
     * in that order so the relation uses this router.
     */
    private ModelingAction createRelationAction(Collection<EdgeType> edgeTypes,
            final EdgeRouter router, String title)
    {
        Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                controller.setCurrentEdgeRouter(router);
                controller.placeRelation();
            }
        };
        action.putValue(Action.NAME, title);
        // The tool tip is the router name followed by " (R)" even when the title is empty.
        action.putValue(Action.SHORT_DESCRIPTION, router.getName(Locale.getDefault()) + " (R)");
        action.setEnabled(controller.isEditable());
        Icon icon = new HiDpiIcon(
        URLS.createURL("icon:24/relation_flow.png"));
        action.putValue(Action.SMALL_ICON, icon);
        // All relation buttons share the "typeID" value "RELATION", whichever router they use.
        action.putValue("typeID", "RELATION");
        return new ModelingAction(action);
    }

    private String getTooltipText(String text, KeyboardShortcut sc)
    {
        String toolTip = text + " (" + sc.getKeystrokeString()
                               .replaceAll("Meta", "\u2318") + ")";
        shortcuts.put(toolTip, sc);
        return toolTip;
    }

    /**
     * Wraps the listener in a Swing action with an empty name, so buttons show only the icon; the
     * accelerator is set when the tool tip was made by getTooltipText.
     */
    private Action createAction(String toolTip, Icon icon, boolean enabled,
            boolean selected, ActionListener al)
    {
        Action a = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                al.actionPerformed(e);
            }
        };
        a.putValue(Action.NAME, "");
        a.putValue(Action.SHORT_DESCRIPTION, toolTip);
        a.putValue(Action.SMALL_ICON, icon);
        if (shortcuts.containsKey(toolTip)) {
            a.putValue(Action.ACCELERATOR_KEY, shortcuts.get(toolTip).getKeyStroke());
        }
        // A false selected state is stored as no value rather than Boolean.FALSE.
        a.putValue(Action.SELECTED_KEY, selected ? Boolean.TRUE : null);
        a.setEnabled(enabled);
        return a;
    }

    /**
     * Keeps the quick draw button's selected state in step with the controller after the
     * "deactivatedDecorators" application property changes.
     */
    private final PropertyChangeListener quickDrawListener = new PropertyChangeListener()
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // the quick draw action only exists when quick draw is enabled in the repository configuration
            if (toggleQuickDrawAction != null) {
                // Same mapping as createAction: selected gives Boolean.TRUE, not selected stores
                // no value.
                toggleQuickDrawAction.putValue(Action.SELECTED_KEY, controller.isQuickDrawEnabled() ? Boolean.TRUE : null);
            }
        }

    };

    /**
     * Returns null for a malformed URL, so callers must accept a missing icon.
     */
    private Icon getURLIcon(String url)
    {
        try {
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Reads the current user from the extension framework's store; the workflow popup is given
     * this user.
     */
    private MTUserHeader getCurrentUser()
    {
        return ExtensionFramework.getStore()
                                 .getCurrentUser();
    }
}
