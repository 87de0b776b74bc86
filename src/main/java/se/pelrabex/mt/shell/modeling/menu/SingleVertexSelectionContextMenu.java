/*
 * Builds the context menu for a single selected vertex in the modeling view. The constructor
 * captures the vertex and two permission flags, symbolEditable and symbolReadable, which the
 * builders below share. createModelingActionsImpl then assembles groups in a fixed order:
 * extension-provider actions, breakdowns and label editing, relations, copy/paste, appearance
 * (with any swimlane actions) and placement. Submenus that need store queries are
 * LazyModelingActionGroup instances, whose children are built in loadChildren rather than when the
 * menu is created. The Relationships action loads edges on a SwingWorker background thread and
 * opens a RelationsPopup from done().
 */
package se.pelrabex.mt.shell.modeling.menu;

import galvovan.RepositoryConfigurationManager;
import galvovan.language.LanguageManager;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.drawingboard.RelationsPopup;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

@SuppressWarnings("serial")
class SingleVertexSelectionContextMenu extends AbstractContextMenu {

    /**
     * Resolved once per menu instance. Only the Used in label reads this field directly; every
     * other label goes through getLangBundle().
     */
    private final ResourceBundle langBundle = LanguageManager.getInstance().getLanguageBundle();

    /**
     * Upper bound on entries read from a single custom-relation list query. The iterator is not
     * advanced past this many items.
     */
    private static final int MAX_LIST_RESULTS = 25;

    private MTCompleteVertex vertex;
    /**
     * True only when both the symbol and the model that holds the vertex report an editable edit
     * state. For example, an editable symbol placed in a read-only model gives false.
     */
    private boolean symbolEditable;
    /**
     * Gates copy/paste and is combined with symbolEditable for the breakdown actions.
     */
    private boolean symbolReadable;

    SingleVertexSelectionContextMenu(Selection selection) {
        super(selection);
        // Precondition: the selection holds at least one vertex. Otherwise the iterator throws.
        // Any further vertices are ignored.
        this.vertex = selection.getVertices().iterator().next();
        // Computed once here, so a change in edit state after the menu is built is not reflected
        // in it.
        this.symbolEditable = vertex.getSymbol().getEditState().isEditable() && vertex.getModel().getEditState().isEditable();
        this.symbolReadable = vertex.getSymbol().canUserRead();
    }

    @Override
    public String getTitle() {
        return getLangBundle().getString("Object");
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(Point location) {
        // The order of the add calls below sets the order of the groups in the menu.
        List<ModelingAction> actions = new ArrayList<>();

        ModelingActionProvider swimlaneProvider = null;
        // Each registered provider is matched by exact class name. The swimlane provider is held
        // back so its actions join the appearance group. Other providers contribute only when
        // their class name is in compatibleActionProviders; any other provider is skipped.
        for (ModelingActionProvider provider : ExtensionFramework.getServices(ModelingActionProvider.class)) {
            if ("se.pelrabex.swimlane.ui.ActionProvider".equals(provider.getClass().getName())) {
                swimlaneProvider = provider;
            } else if (compatibleActionProviders.contains(provider.getClass().getName())) {
                for (ModelingAction action : provider.getActionsForCompleteVertex(vertex, controller.getViewComponent(), location)) {
                    // Each contributed action carries the model's default error handler on its
                    // Swing action under the "error-handler" key.
                    action.getSwingAction().putValue("error-handler", controller.getModel().getDefaultErrorHandler());
                    actions.add(action);
                }
            }
        }

        // Every group here is wrapped with the menu-wide editable flag, while the individual
        // actions inside may use narrower flags such as symbolEditable.
        actions.add(new ModelingActionGroup(buildBreakdownAndPropertiesGroup(location), editable));

        actions.add(new ModelingActionGroup(buildRelationsGroup(location), editable));

        // Copy/paste receives symbolReadable, so whether those actions are offered for this symbol
        // depends on read access.
        actions.add(new ModelingActionGroup(buildCopyPasteGroup(symbolReadable), editable));

        List<ModelingAction> appearanceActions = buildAppearanceActions();
        // The Appearance action is offered only when the vertex colours can be transformed and the
        // editor configuration enables colour. The Image action is appended after it in every
        // case.
        if (isColorTransformable(vertex) && controller.getEditorConfig().isColorEnabled()) {
            appearanceActions.add(createAppearanceAction());
        }
        appearanceActions.add(createImageActions());

        if (swimlaneProvider != null) {
            List<ModelingAction> actionsForCompleteVertex = swimlaneProvider.getActionsForCompleteVertex(vertex, controller.getViewComponent(), location);
            // The map stage is used only for its side effect: it forces each swimlane action's
            // enabled state to the menu's editable flag, whatever the provider set. forEach then
            // appends the actions in provider order after the image action.
            actionsForCompleteVertex.stream().map((modelingAction) -> {
                modelingAction.getSwingAction().setEnabled(editable);
                return modelingAction;
            }).forEach((modelingAction) -> {
                appearanceActions.add(modelingAction);
            });
        }

        actions.add(new ModelingActionGroup(appearanceActions, editable));

        List<ModelingAction> placementActions = buildPlacementActions();
        // Inserted at index 0 so the Order submenu heads the placement group.
        placementActions.add(0, createOrderActions());
        actions.add(new ModelingActionGroup(placementActions, editable));

        return actions;
    }

    @Override
    protected boolean isBreakdownEnabled() {
        // A vertex that is itself a breakdown symbol gets breakdown disabled.
        return !vertex.isBreakdownSymbol();
    }

    private ModelingAction createImageActions() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.showImageEditor();
            }
        };
        populateAction(action, getLangBundle().getString("Image") + "...", null, "photo_landscape.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createOrderActions() {
        // Groups the four z-order actions: two that move one step (forward, backward) and two that
        // jump to the extreme (front, back). The group is enabled by editable.
        return new ModelingActionGroup(getLangBundle().getString("VertexContextMenu.order"), new HiDpiIcon(URLS.createURL("icon:t24/front.png")),
                Arrays.asList(
                        createMoveForwardAction(),
                        createMoveToFrontAction(),
                        createMoveBackwardAction(),
                        createMoveToBackAction()
                ),
                editable
        );
    }

    private ModelingAction createMoveForwardAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Delegates stacking changes to the controller. This menu only builds the action
                // and sets its label, tooltip, icon and enabled state through populateAction.
                controller.moveForward();
            }
        };
        populateAction(action, getLangBundle().getString("Move_forward"), getLangBundle().getString("Move_this_symbol_above_other_symbols"), "front.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createMoveToFrontAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Jumps above all symbols, unlike moveForward, which moves one step.
                controller.moveToFront();
            }
        };
        populateAction(action, getLangBundle().getString("Move_to_front"), getLangBundle().getString("Move_this_symbol_above_all_other_symbols"), "front.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createMoveBackwardAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Moves one step down, mirroring moveForward.
                controller.moveBackward();
            }
        };
        populateAction(action, getLangBundle().getString("Move_backward"), getLangBundle().getString("Move_this_symbol_below_other_symbols"), "back.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createMoveToBackAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Jumps below all symbols, mirroring moveToFront.
                controller.moveToBack();
            }
        };
        populateAction(action, getLangBundle().getString("Move_to_back"), getLangBundle().getString("Move_this_symbol_below_all_other_symbols"), "back.png", null, editable);
        return new ModelingAction(action);
    }

    private ModelingAction createAppearanceAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the vertex appearance editor. This action is added only under the colour
                // conditions checked in createModelingActionsImpl.
                controller.editVertexAppearance();
            }
        };
        populateAction(action, getLangBundle().getString("Appearance") + "...", null, "painters_palette.png", null, editable);
        return new ModelingAction(action);
    }

    private List<ModelingAction> buildBreakdownAndPropertiesGroup(Point location) {
        List<ModelingAction> actions = new ArrayList<>();
        // The Breakdowns submenu appears only when the editor configuration enables breakdowns.
        if (controller.getEditorConfig().isBreakdownsEnabled()) {
            actions.add(createBreakdownsAction());
        }
        // Symbols whose type ID is "TEXT" get no edit-label action. For other symbols, the action
        // is enabled only when both the controller and the symbol are editable.
        if (!"TEXT".equals(vertex.getSymbol().getTypeID())) {
            actions.add(createEditLabelAction(location, controller.isEditable() && symbolEditable));
        }
        return actions;
    }

    private ModelingAction createBreakdownsAction() {
        Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/nav_down.png"));
        // The trailing true is passed to the group constructor, as it is for every lazy group in
        // this menu.
        return new LazyModelingActionGroup(getLangBundle().getString("Breakdowns.title"), icon, true) {
            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                List<ModelingAction> result = new ArrayList<>();

                // Existing breakdown models are collected into a nested group. It is added only
                // when non-empty, so a symbol without breakdowns shows no empty entry.
                ModelingActionGroup modelsGroup = new ModelingActionGroup(true);
                for (MTModelHeader model : vertex.getSymbol().findBreakdownHeaders()) {
                    modelsGroup.addModelingAction(createModelBreakdownAction(vertex, model, symbolEditable && symbolReadable));
                }
                if (!modelsGroup.getChildren().isEmpty()) {
                    result.add(modelsGroup);
                }

                // The new-breakdown action is always appended last. Like the existing-model
                // actions, it requires both edit and read permission on the symbol.
                result.add(createNewBreakdownAction(symbolEditable && symbolReadable));
                return result;
            }
        };
    }

    private List<ModelingAction> buildRelationsGroup(Point location) {
        List<ModelingAction> actions = new ArrayList<>();
        // Used in appears only when participates-in is enabled in the editor configuration.
        if (controller.getEditorConfig().isParticipatesInEnabled()) {
            actions.add(createUsedInAction());
        }
        // Custom relations need three conditions: the editor configuration enables them, the
        // repository has lists enabled, and the vertex's model type ID is not "WEB_COMPONENT".
        if (controller.getEditorConfig().isCustomRelationsEnabled() && RepositoryConfigurationManager.instance().isLists() && !vertex.getModel().getType().getID().equals("WEB_COMPONENT")) {
            actions.add(createCustomRelationsAction());
        }
        // Relationships is added unconditionally, so the relations group is never empty.
        actions.add(createRelationshipsAction(location));
        return actions;
    }

    private ModelingAction createUsedInAction() {
        return new LazyModelingActionGroup(langBundle.getString("Used_in"), new HiDpiIcon(URLS.createURL("icon:t24/element_selection.png")), true) {
            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                List<ModelingAction> result = new ArrayList<ModelingAction>();
                // findParticipatesInModels yields each model paired with a home flag. Home models
                // get the composed icon with a home badge; the others use the plain model-type
                // icon.
                vertex.getSymbol().findParticipatesInModels().forEach((model, home) -> {
                    Icon icon = home ? createHomeModelIcon(model.getTypeID()) : new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID()));
                    result.add(createOpenAction(model, model.getTitle(), icon));
                });
                return result;
            }
        };
    }

    private ModelingAction createRelationshipsAction(Point location) {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Busy is switched on here on the event thread and switched off in done() once the
                // background load finishes.
                controller.getShell().setBusy(true);
                new SwingWorker<Pair<List<MTEdgeHeader>, Map<Long, MTSymbolHeader>>, Void>() {

                    @Override
                    protected Pair<List<MTEdgeHeader>, Map<Long, MTSymbolHeader>> doInBackground() throws Exception {
                        List<MTEdgeHeader> edges = new ArrayList<>();
                        Map<Long, MTSymbolHeader> symbolsByID = new HashMap<>();
                        try {
                            // An empty ID list short-circuits to an immutable empty list without a
                            // store call. The removal loop below runs only when edges is
                            // non-empty, so iterator removal never touches that immutable list.
                            List<Long> idList = vertex.getSymbol().findEdgeIDs();
                            MTStore store = ExtensionFramework.getStore();
                            edges = idList.isEmpty() ? Collections.emptyList() : store.getModelStore().findEdgeHeaders(idList);
                            if (!edges.isEmpty()) {
                                // Both endpoints of every edge are collected without duplicates.
                                // For example, edges A→B and B→C give [A, B, C], and all of them
                                // are resolved in one batch lookup.
                                List<Long> symbolIDList = new ArrayList<>();
                                for (MTEdgeHeader edge : edges) {
                                    if (!symbolIDList.contains(edge.getFromSymbolID())) {
                                        symbolIDList.add(edge.getFromSymbolID());
                                    }
                                    if (!symbolIDList.contains(edge.getToSymbolID())) {
                                        symbolIDList.add(edge.getToSymbolID());
                                    }
                                }
                                List<MTSymbolHeader> symbols = store.getSymbolStore().findSymbolHeaders(symbolIDList);
                                symbols.forEach((symbol) -> {
                                    symbolsByID.put(symbol.getID(), symbol);
                                });
                                // Drop edges whose end symbols could not be loaded
                                Iterator<MTEdgeHeader> it = edges.iterator();
                                while (it.hasNext()) {
                                    MTEdgeHeader edge = it.next();
                                    if (!symbolsByID.containsKey(edge.getFromSymbolID()) || !symbolsByID.containsKey(edge.getToSymbolID())) {
                                        it.remove();
                                    }
                                }
                            }
                        } catch (MTAccessException ex) {
                            // On MTAccessException, the error is logged and whatever edges and
                            // symbols were gathered before the failure are still returned, so the
                            // popup opens with partial or empty data.
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                        return new Pair<>(edges, symbolsByID);
                    }

                    @Override
                    protected void done() {
                        try {
                            // Busy is cleared before get(). This runs on the event dispatch
                            // thread, and get() rethrows any other exception from doInBackground
                            // wrapped in ExecutionException, which is rethrown here as an
                            // unchecked exception.
                            controller.getShell().setBusy(false);
                            RelationsPopup editor = new RelationsPopup(get(), vertex.getSymbolID());
                            // The popup is placed at the point captured when the menu was built,
                            // not at the current mouse position.
                            editor.show(controller.getViewComponent(), location.x, location.y);
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }
        };
        // Unlike most actions here, this one passes true rather than editable, since listing
        // relationships does not change the model.
        populateAction(action, getLangBundle().getString("Relationships"), null, "graph_connection.png", null, true);
        return new ModelingAction(action);
    }

    private ModelingAction createCustomRelationsAction() {
        // The type ID is read once when the group is created. loadChildren queries the lists for
        // that type each time it runs and sorts them case-insensitively by title.
        final String typeID = vertex.getSymbol().getTypeID();
        return new LazyModelingActionGroup(getLangBundle().getString("ContextMenu.customRelations"), new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png")), true) {
            // One icon instance is shared by every list entry in this submenu.
            private final Icon iconForCustomRelations = new HiDpiIcon(URLS.createURL("icon:t24/graph_connection_directed.png"));

            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                List<ModelingAction> result = new ArrayList<>();
                List<MTList> lists = controller.getRepository().findListsFor(typeID);
                Collections.sort(lists, new Comparator<MTList>() {
                    @Override
                    public int compare(MTList o1, MTList o2) {
                        return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                    }
                });
                for (MTList list : lists) {
                    result.add(createCustomRelationAction(list, iconForCustomRelations));
                }
                return result;
            }
        };
    }

    private ModelingAction createCustomRelationAction(final MTList list, Icon listIcon) {
        // Each list becomes its own lazy submenu. When loaded, it executes the list with the
        // vertex's symbol ID, as a decimal string, as its only argument and builds open actions
        // according to the list's result type.
        return new LazyModelingActionGroup(list.getTitle(), listIcon, true) {
            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                List<ModelingAction> result = new ArrayList<>();
                MTListHeader.ResultType resultType = list.getResultType();
                // The loop tests count++ < MAX_LIST_RESULTS before hasNext(), so at most 25 items
                // are read. With 30 results, only the first 25 the iterator returns are kept, and
                // the title sort orders only those 25, not the full result.
                int count = 0;
                switch (resultType) {
                    case DOCUMENT:
                        MTIterator<MTDocumentHeader> documentIterator = list.execute(MTDocumentHeader.class, new String[]{Long.toString(vertex.getSymbol().getID())});
                        List<MTDocumentHeader> documents = new ArrayList<>();
                        while (count++ < MAX_LIST_RESULTS && documentIterator.hasNext()) {
                            documents.add(documentIterator.next());
                        }
                        Collections.sort(documents, new Comparator<MTDocumentHeader>() {
                            @Override
                            public int compare(MTDocumentHeader o1, MTDocumentHeader o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                        for (MTDocumentHeader document : documents) {
                            result.add(createOpenAction(document));
                        }
                        break;
                    case SYMBOL:
                        MTIterator<MTSymbolHeader> symbolIterator = list.execute(MTSymbolHeader.class, new String[]{Long.toString(vertex.getSymbol().getID())});
                        List<MTSymbolHeader> symbols = new ArrayList<>();
                        while (count++ < MAX_LIST_RESULTS && symbolIterator.hasNext()) {
                            symbols.add(symbolIterator.next());
                        }
                        Collections.sort(symbols, new Comparator<MTSymbolHeader>() {
                            @Override
                            public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                        for (MTSymbolHeader symbol : symbols) {
                            result.add(createOpenAction(symbol));
                        }
                        break;
                    case MODEL:
                        MTIterator<MTModelHeader> modelIterator = list.execute(MTModelHeader.class, new String[]{Long.toString(vertex.getSymbol().getID())});
                        List<MTModelHeader> models = new ArrayList<>();
                        while (count++ < MAX_LIST_RESULTS && modelIterator.hasNext()) {
                            models.add(modelIterator.next());
                        }

                        Collections.sort(models, new Comparator<MTModelHeader>() {
                            @Override
                            public int compare(MTModelHeader o1, MTModelHeader o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                        for (MTModelHeader model : models) {
                            result.add(createOpenAction(model));
                        }
                        break;
                }
                return result;
            }
        };
    }

    // Model type icon with a small home badge in the lower right corner
    private Icon createHomeModelIcon(String typeId) {
        // 24×24 ARGB canvas with a transparent background. The model icon is painted at the
        // origin, and the 16-pixel home badge at (8, 8) so it covers the region from (8, 8) to
        // (24, 24).
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        new HiDpiIcon(URLS.createURL("icon:model/24/" + typeId)).paintIcon(null, g, 0, 0);
        new HiDpiIcon(URLS.createURL("icon:t16/home.png")).paintIcon(null, g, 8, 8);
        // The graphics context is released before the image is wrapped, so the composed pixels are
        // final.
        g.dispose();
        return new HiDpiIcon(new Image[]{img});
    }

}
