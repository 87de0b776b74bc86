/*
 * Drives editing of one model page. It holds the tool mode, applies every edit to the model
 * through `perform`, and keeps the undo and redo stacks. Each edit snapshots what it changes, runs
 * the change, records a pair of restore actions, saves the model and notifies the undo listeners.
 * It also builds the toolbar from the model type and rebuilds it when types, load state, edit
 * state or workflow state change. Menus and keyboard shortcuts share `menuPoint`, which places
 * their popups. The view receives this controller in the constructor and calls back for pointer,
 * key and menu input.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationManager;
import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.decorators.DecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.decorators.LiteActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.menu.AbstractContextMenu;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The editing of one model page: the tool modes, each change of the model with its undo and redo,
 * and the clipboard. The view calls it for the pointer and the keys.
 */
public class DefaultModelingController {

    /** What a press on the canvas does. */
    public enum Mode {
        /**
         * SELECT is the default. The other two modes last until a press places something or
         * `cancelPlacement` runs.
         */
        SELECT, PLACE_SYMBOL, DRAW_RELATION
    }

    /**
     * `setEdgeRouters` makes the router with this ID current whenever the list contains it.
     */
    public static final String DEFAULT_ROUTER = "se.pelrabex.mt.router.def.router";
    /** The size of a newly placed symbol. */
    public static final Dimension SYMBOL_SIZE = new Dimension(120, 60);
    /**
     * Shift in model units applied along both axes when pasted items would otherwise land on their
     * still-present originals.
     */
    private static final int PASTE_OFFSET = 20;

    /** One change: undo puts back the state before it, redo the state after it. */
    private record Step(Runnable undo, Runnable redo) {
    }

    /** Where a vertex and its labels are. */
    private record Geometry(MTCompleteVertex vertex, Rectangle bounds, Map<MTLanguage, Rectangle> labels) {

        /**
         * Takes a snapshot of the vertex's bounds and of each language's label bounds.
         */
        static Geometry of(MTCompleteVertex vertex) {
            Map<MTLanguage, Rectangle> labels = new HashMap<>();
            vertex.getLanguages().forEach(l -> labels.put(l, vertex.getLabelBounds(l)));
            return new Geometry(vertex, vertex.getBounds(), labels);
        }

        /**
         * Writes the snapshot back, so applying an earlier snapshot undoes any later move or
         * resize.
         */
        void apply() {
            vertex.setBounds(bounds);
            labels.forEach(vertex::setLabelBounds);
        }
    }

    private final ModelingPage.EditorConfig config;
    private final Shell shell;
    private final DefaultModelingModel model;
    private final DefaultModelingView view;
    private final DefaultSelectionModel selection;
    private final MTRepository repository;
    private final ModelingClipboardHandler clipboard;
    private final BreakdownsModel breakdowns;
    private final DecoratorFilter decoratorFilter = new DecoratorFilter();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /**
     * Both deques work as stacks at their last end: undo pops the newest step and pushes it onto
     * redo, and redo does the reverse.
     */
    private final Deque<Step> undoSteps = new ArrayDeque<>();
    private final Deque<Step> redoSteps = new ArrayDeque<>();
    /**
     * Copy-on-write lets a listener add or remove listeners while it is being notified, without
     * disturbing the iteration.
     */
    private final List<UndoableStateListener> undoListeners = new CopyOnWriteArrayList<>();
    /**
     * Keeps the routers in the order given, without duplicates; the toolbar is built from this
     * set.
     */
    private final Set<EdgeRouter> edgeRouters = new LinkedHashSet<>();
    private DrawableIconFactory iconFactory;
    private EdgeRouter currentRouter;
    private Mode mode = Mode.SELECT;
    /**
     * Non-null only while in `PLACE_SYMBOL` mode; `setMode` clears it in the other modes.
     */
    private SymbolVariant placing;

    public DefaultModelingController(ModelingPage.EditorConfig config, Shell shell, DefaultModelingModel model,
            DefaultModelingView view, DefaultSelectionModel selection, DrawableIconFactory iconFactory,
            MTRepository repository, ModelingClipboardHandler clipboard, DefaultBreakdownsModel breakdowns) {
        this.config = config;
        this.shell = shell;
        this.model = model;
        this.view = view;
        this.selection = selection;
        this.iconFactory = iconFactory;
        this.repository = repository;
        this.clipboard = clipboard;
        this.breakdowns = breakdowns;
        // The view must have its controller before `initToolbar` hands it the toolbar.
        view.setController(this);
        initToolbar();
    }

    public ModelingPage.EditorConfig getEditorConfig() {
        return config;
    }

    public Shell getShell() {
        return shell;
    }

    public DefaultModelingModel getModel() {
        return model;
    }

    public JComponent getViewComponent() {
        return view.getViewComponent();
    }

    public DefaultSelectionModel getSelectionModel() {
        return selection;
    }

    public MTRepository getRepository() {
        return repository;
    }

    public DecoratorFilter getDecoratorFilter() {
        return decoratorFilter;
    }

    public DrawableIconFactory getDrawableIconFactory() {
        return iconFactory;
    }

    public void setDrawableIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    // The editor takes no widget factory, drawable factories, looks, model listeners, action
    // providers or modeling rules from plug-ins; the page hands them on and they are not kept.

    public void setWidgetFactory(WidgetFactory widgetFactory) {
    }

    public void setDrawableFactories(List<DrawableFactory> factories) {
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lookAndFeels) {
    }

    public void setModelListeners(List<ModelListener> listeners) {
    }

    public void setActionProviders(List<ModelingActionProvider> providers) {
    }

    public void setModelingRules(List<ModelingRules> rules) {
    }

    /** The routers to draw relations with; the default router is the current one where it is there. */
    public void setEdgeRouters(List<EdgeRouter> routers) {
        edgeRouters.clear();
        edgeRouters.addAll(routers);
        // Picks the router with the default ID, else the first in the list, else null when the
        // list is empty.
        currentRouter = routers.stream().filter(r -> DEFAULT_ROUTER.equals(r.getID())).findFirst()
                .orElse(routers.isEmpty() ? null : routers.get(0));
        rebuildToolbar();
    }

    public Set<EdgeRouter> getEdgeRouters() {
        return Collections.unmodifiableSet(edgeRouters);
    }

    public void setCurrentEdgeRouter(EdgeRouter router) {
        this.currentRouter = router;
    }

    /** The model may be changed in this page. */
    public boolean isEditable() {
        return model.getEditState().isEditable();
    }

    // Tool modes

    public Mode getMode() {
        return mode;
    }

    /** The variant a press on the canvas places, while placing. */
    public SymbolVariant getPlacingVariant() {
        return placing;
    }

    /** The next press on the canvas places a symbol of the variant. */
    public void placeSymbol(SymbolVariant variant) {
        // A read-only page never enters a placing mode, so a later canvas press cannot add
        // anything.
        if (isEditable()) {
            setMode(Mode.PLACE_SYMBOL, variant);
        }
    }

    /** The next drag from one symbol to another draws a relation with the current router. */
    public void placeRelation() {
        if (isEditable()) {
            setMode(Mode.DRAW_RELATION, null);
        }
    }

    public void cancelPlacement() {
        setMode(Mode.SELECT, null);
    }

    private void setMode(Mode mode, SymbolVariant variant) {
        this.mode = mode;
        this.placing = variant;
        // With a null old value, `PropertyChangeSupport` always fires, so listeners hear about it
        // even when the same mode is set again.
        changes.firePropertyChange(new PropertyChangeEvent(this, "mode", null, mode));
        // The view repaints so that mode-dependent feedback shows at once.
        view.refresh();
    }

    /** Hears "mode" when a tool mode starts or ends. */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(property, listener);
    }

    /** The bounds of a new symbol centred on the model point. */
    public static Rectangle symbolBounds(Point centre) {
        // Centre (200,100) gives the rectangle x=140, y=70, width 120, height 60.
        return new Rectangle(centre.x - SYMBOL_SIZE.width / 2, centre.y - SYMBOL_SIZE.height / 2, SYMBOL_SIZE.width,
                SYMBOL_SIZE.height);
    }

    /** Places a symbol of the variant being placed at the model point, and ends placing. */
    public void placeSymbolAt(Point point) {
        // The variant is read first because `cancelPlacement` clears `placing`.
        SymbolVariant variant = placing;
        cancelPlacement();
        if (variant != null && isEditable()) {
            createSymbol(variant, symbolBounds(point));
        }
    }

    /** Asks for the name of a new symbol of the variant in the naming bubble, then places it. */
    private void createSymbol(SymbolVariant variant, Rectangle bounds) {
        new NamingWorker(variant, bounds, null).show();
    }

    /** Places the symbol in the model, in the bounds, as a change that can be undone; it becomes the selection. */
    public MTCompleteVertex addSymbol(MTSymbolHeader symbol, Rectangle bounds) {
        // The vertex goes on the active layer with the exact bounds; the location passed to
        // `addSymbol` alone does not set its size.
        MTCompleteVertex vertex = model.getModelData().addSymbol(symbol, bounds.getLocation());
        vertex.setBounds(bounds);
        vertex.setLayer(model.getActiveLayer());
        List<MTCompleteVertex> added = List.of(vertex);
        // `perform` runs `insert` now as the redo and keeps `delete` as the undo, so undoing takes
        // the new symbol out again.
        perform(() -> insert(added, List.of()), () -> delete(added, List.of()));
        selection.select(vertex);
        return vertex;
    }

    /** Draws a relation of the model type's first relation type with the current router, and ends drawing. */
    public MTCompleteEdge addRelation(MTCompleteVertex from, MTCompleteVertex to) {
        // Drawing ends even when no relation can be made.
        cancelPlacement();
        List<EdgeType> types = model.getModelData().getType().getEdgeTypes();
        if (!isEditable() || types.isEmpty()) {
            return null;
        }
        // Always uses the first relation type of the model type; the user can change it later
        // through `editEdges`.
        MTCompleteEdge edge = model.getModelData().addEdge(types.get(0), from, to);
        edge.setEdgeRouter(currentRouter);
        List<MTCompleteEdge> added = List.of(edge);
        perform(() -> insert(List.of(), added), () -> delete(List.of(), added));
        selection.select(edge);
        return edge;
    }

    // Changes of the selection

    /** Moves the selected symbols that are not frozen, labels and all. */
    public void move(int dx, int dy) {
        List<MTCompleteVertex> moved = selection.getVertices();
        // Frozen symbols stay put, and `addHeld` may then add symbols that sit on selected
        // holders.
        moved.removeIf(MTCompleteVertex::isFrozen);
        addHeld(moved);
        // A zero move is skipped, so it leaves no empty undo step.
        if (isEditable() && !moved.isEmpty() && (dx != 0 || dy != 0)) {
            // For example, dx=5, dy=0 moves bounds at (10,10) to (15,10), and each label rectangle
            // shifts by the same 5.
            change(moved, v -> {
                for (MTLanguage l : v.getLanguages()) {
                    Rectangle label = v.getLabelBounds(l);
                    label.translate(dx, dy);
                    v.setLabelBounds(l, label);
                }
                Rectangle bounds = v.getBounds();
                bounds.translate(dx, dy);
                v.setBounds(bounds);
            });
        }
    }

    /** Gives the vertex new bounds; a label that covered the vertex covers the new bounds. */
    public void resize(MTCompleteVertex vertex, Rectangle bounds) {
        Rectangle old = vertex.getBounds();
        if (isEditable() && !old.equals(bounds)) {
            change(List.of(vertex), v -> {
                // Only labels whose bounds equalled the old vertex bounds follow; a label placed
                // elsewhere keeps its own rectangle.
                v.getLanguages().stream().filter(l -> v.getLabelBounds(l).equals(old))
                        .forEach(l -> v.setLabelBounds(l, bounds));
                v.setBounds(bounds);
            });
        }
    }

    /**
     * Snapshots the geometry before and after the edit. The redo applies the after state and the
     * undo applies the before state; the edit has already run, so `perform` only reapplies the
     * same geometry.
     */
    private void change(List<MTCompleteVertex> vertices, Consumer<MTCompleteVertex> edit) {
        List<Geometry> before = vertices.stream().map(Geometry::of).collect(Collectors.toList());
        vertices.forEach(edit);
        List<Geometry> after = vertices.stream().map(Geometry::of).collect(Collectors.toList());
        perform(() -> after.forEach(Geometry::apply), () -> before.forEach(Geometry::apply));
    }

    /**
     * Edits the label of the item at the point of the canvas: a symbol's in the rename bubble, a
     * relation's in a field at the point, in the content language.
     */
    public void editLabel(Point viewPoint) {
        Object item = view.getItemAt(viewPoint);
        // Symbols get the full rename bubble; relations get a plain text field for their title in
        // the page's current language.
        if (item instanceof MTCompleteVertex && isEditable()) {
            new RenameBubble((MTCompleteVertex) item).showPopup();
        } else if (item instanceof MTCompleteEdge && isEditable()) {
            MTCompleteEdge edge = (MTCompleteEdge) item;
            MTLanguage language = model.getLanguage();
            JTextField field = new JTextField(edge.getTitle(language), 20);
            UIPopup popup = new UIPopup(true, true) {
                @Override
                protected void onConfirm() {
                    set(List.of(edge), e -> e.getTitle(language), (e, title) -> e.setTitle(language, title),
                            e -> field.getText().trim());
                }

                @Override
                protected void onCancel() {
                }

                @Override
                protected void onHide() {
                }
            };
            popup.add(field, BorderLayout.CENTER);
            // Enter in the field closes the popup through the confirm path, which applies the
            // title.
            field.addActionListener(e -> popup.close(true));
            view.showPopup(popup, viewPoint);
        }
    }

    /**
     * A double-click on the symbol at the point of the canvas: the first action that an action
     * provider hands back for it is performed; with none, a symbol other than a text is renamed.
     */
    public void doubleClick(MTCompleteVertex vertex, Point viewPoint) {
        // Providers are asked in service order, and the first non-null shortcut action wins.
        for (ModelingActionProvider provider : ExtensionFramework.getServices(ModelingActionProvider.class)) {
            ModelingAction action = provider.getShortcutActionForCompleteVertex(vertex, null, true, view.getViewComponent(), viewPoint);
            if (action != null) {
                action.getSwingAction().actionPerformed(new ActionEvent(view.getViewComponent(), ActionEvent.ACTION_PERFORMED, null));
                return;
            }
        }
        // Text symbols are not renamed on double-click; every other type opens the label editor.
        if (!"TEXT".equals(vertex.getSymbol().getTypeID())) {
            editLabel(viewPoint);
        }
    }

    /**
     * A right-click at the point of the canvas: an item there that is not selected becomes the
     * selection; the empty canvas clears it. Then the context menu of the selection opens at the
     * point.
     */
    public void showContextMenu(Point viewPoint) {
        Object item = view.getItemAt(viewPoint);
        // A right-click on the empty canvas clears the selection, so the menu is built for nothing
        // selected.
        if (item == null) {
            selection.clear();
        } else if (!selection.isSelected(item)) {
            selection.select(item);
        }
        // Popups opened from this menu's entries appear at this point.
        menuPoint = viewPoint;
        AbstractContextMenu menu = AbstractContextMenu.create(selection.getSelection());
        if (menu != null) {
            view.showMenu(menu.getTitle(), menu.createModelingActions(this, viewPoint), viewPoint);
        }
    }

    /**
     * A key that the view binds to nothing: the enabled entry that shows it, in the context menu of the
     * selection or in the toolbar, does what it does, at the first selected item. Tells whether one did.
     */
    public boolean performShortcut(KeyStroke key) {
        // The point is set to the selection's middle, so popups from a shortcut open near what it
        // acts on.
        menuPoint = selectionPoint();
        AbstractContextMenu menu = AbstractContextMenu.create(selection.getSelection());
        // Toolbar entries come first, so on a key they share with the menu, the toolbar action is
        // found first.
        List<ModelingAction> entries = new ArrayList<>(toolbarGroups);
        if (menu != null) {
            entries.addAll(menu.createModelingActions(this, menuPoint));
        }
        Action action = findShortcut(entries, key);
        if (action != null) {
            action.actionPerformed(new ActionEvent(view.getViewComponent(), ActionEvent.ACTION_PERFORMED, null));
        }
        return action != null;
    }

    /** The middle of the first selected symbol, else relation, on the canvas; with none, of what shows of the canvas. */
    private Point selectionPoint() {
        List<MTCompleteVertex> vertices = selection.getVertices();
        List<MTCompleteEdge> edges = selection.getEdges();
        if (!vertices.isEmpty()) {
            Rectangle b = vertices.get(0).getBounds();
            // Model coordinates are converted to view coordinates because `menuPoint` is a view
            // point.
            return view.getViewPoint(new Point((int) b.getCenterX(), (int) b.getCenterY()));
        } else if (!edges.isEmpty()) {
            List<Point> path = DefaultModelingModel.getPath(edges.get(0));
            // Uses the midpoint of the relation's first two path points, which is the first
            // segment of the line.
            return view.getViewPoint(new Point((path.get(0).x + path.get(1).x) / 2, (path.get(0).y + path.get(1).y) / 2));
        }
        // The visible rectangle is already in view coordinates, so no conversion is needed.
        Rectangle shown = view.getViewComponent().getVisibleRect();
        return new Point((int) shown.getCenterX(), (int) shown.getCenterY());
    }

    /** The enabled entry with the key; as in the menu, a titled group counts where it is enabled, a lazy one not. */
    private static Action findShortcut(List<? extends ModelingAction> entries, KeyStroke key) {
        for (ModelingAction entry : entries) {
            Action swing = entry.getSwingAction();
            // A group is searched when it is not lazy and either has no name or is enabled. A lazy
            // group is never searched, so its children get no shortcuts here.
            if (entry instanceof ModelingActionGroup && !(entry instanceof LazyModelingActionGroup)
                    && (swing.getValue(Action.NAME) == null || swing.isEnabled())) {
                Action found = findShortcut(((ModelingActionGroup) entry).getChildren(), key);
                if (found != null) {
                    return found;
                }
            } else if (key.equals(swing.getValue(Action.ACCELERATOR_KEY)) && swing.isEnabled()) {
                return swing;
            }
        }
        return null;
    }

    public boolean canRemove() {
        return isEditable() && !selection.isEmpty();
    }

    /** Removes the selected items and the relations of the selected symbols from the model. */
    public void remove() {
        if (canRemove()) {
            List<MTCompleteVertex> vertices = selection.getVertices();
            // A set, so a relation that is selected and also attached to a selected symbol is
            // removed only once.
            Set<MTCompleteEdge> edges = new LinkedHashSet<>(selection.getEdges());
            vertices.forEach(v -> {
                edges.addAll(v.getInEdges());
                edges.addAll(v.getOutEdges());
            });
            List<MTCompleteEdge> removed = new ArrayList<>(edges);
            // Relations and symbols come out together as one step, and undo puts both back.
            perform(() -> delete(vertices, removed), () -> insert(vertices, removed));
        }
    }

    // Clipboard

    public boolean canCopy() {
        return !selection.getVertices().isEmpty();
    }

    public boolean canCut() {
        return canCopy() && isEditable();
    }

    public boolean canPaste() {
        return isEditable() && clipboard.canPaste();
    }

    /** Puts the selected symbols and the relations among them on the clipboard, with an image of them. */
    public void copy() {
        if (canCopy()) {
            List<MTCompleteVertex> vertices = selection.getVertices();
            // Only relations with both ends among the copied symbols go along, since a paste needs
            // both ends.
            clipboard.copy(vertices, relationsAmong(vertices), DnDConstants.ACTION_COPY);
        }
    }

    public void cut() {
        if (canCut()) {
            List<MTCompleteVertex> vertices = selection.getVertices();
            clipboard.copy(vertices, relationsAmong(vertices), DnDConstants.ACTION_MOVE);
            // The items go to the clipboard as a move, and are then removed as an undoable change.
            remove();
        }
    }

    private List<MTCompleteEdge> relationsAmong(List<MTCompleteVertex> vertices) {
        // Keeps relations whose ends are both in the list; relations to outside symbols are left
        // out.
        return model.getModelData().getEdges().stream()
                .filter(e -> vertices.contains(e.getFrom()) && vertices.contains(e.getTo())).collect(Collectors.toList());
    }

    /**
     * Places the symbols on the clipboard in this model, with the relations whose both ends come
     * along. Where the copied symbols still stand in this model, the copies are set off from them.
     */
    public void paste() {
        paste(false);
    }

    /** As a copy, each pasted vertex shows a new symbol with the same type and titles. */
    private void paste(boolean asCopy) {
        if (!canPaste()) {
            return;
        }
        List<Object> items = clipboard.getContents();
        MTCompleteModel data = model.getModelData();
        // If any clipboard item is still a vertex of this model, every copy shifts by (20,20).
        // Otherwise, such as after a cut, copies land exactly where the originals were.
        int offset = items.stream().anyMatch(data.getVertices()::contains) ? PASTE_OFFSET : 0;
        Map<MTCompleteVertex, MTCompleteVertex> copies = new LinkedHashMap<>();
        for (Object item : items) {
            if (item instanceof MTCompleteVertex) {
                MTCompleteVertex source = (MTCompleteVertex) item;
                Rectangle bounds = source.getBounds();
                bounds.translate(offset, offset);
                // A plain paste shows the same symbol again. As a copy, `copyOf` makes a new
                // symbol first.
                MTCompleteVertex copy = data.addSymbol(asCopy ? copyOf(source.getSymbol()) : source.getSymbol(),
                        bounds.getLocation());
                // Attributes are copied before the bounds and label bounds are set, so the offset
                // geometry is what remains.
                copy.copyAttributes(source);
                copy.setBounds(bounds);
                for (MTLanguage l : source.getLanguages()) {
                    Rectangle label = source.getLabelBounds(l);
                    label.translate(offset, offset);
                    copy.setLabelBounds(l, label);
                }
                copies.put(source, copy);
            }
        }
        List<MTCompleteEdge> edges = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof MTCompleteEdge) {
                MTCompleteEdge source = (MTCompleteEdge) item;
                MTCompleteVertex from = copies.get(source.getFrom());
                MTCompleteVertex to = copies.get(source.getTo());
                // A relation is pasted only when both of its ends were pasted as vertices in this
                // paste.
                if (from != null && to != null) {
                    MTCompleteEdge copy = data.addEdge(source.getType(), from, to);
                    copy.setEdgeRouter(source.getEdgeRouter());
                    edges.add(copy);
                }
            }
        }
        // A paste with no vertices records nothing and leaves the selection alone.
        if (!copies.isEmpty()) {
            List<MTCompleteVertex> vertices = new ArrayList<>(copies.values());
            // The redo inserts the new vertices and relations, and the undo deletes them again.
            perform(() -> insert(vertices, edges), () -> delete(vertices, edges));
            selection.setSelection(vertices, edges);
        }
    }

    // Undo and redo

    public boolean canUndo() {
        return !undoSteps.isEmpty();
    }

    public boolean canRedo() {
        return !redoSteps.isEmpty();
    }

    public void undo() {
        // An empty stack returns null from `pollLast`, so undo does nothing.
        Step step = undoSteps.pollLast();
        if (step != null) {
            step.undo().run();
            // The undone step moves to the redo stack, so it can be replayed in the same order.
            redoSteps.addLast(step);
            changed();
        }
    }

    public void redo() {
        Step step = redoSteps.pollLast();
        if (step != null) {
            step.redo().run();
            undoSteps.addLast(step);
            changed();
        }
    }

    public void addUndoableStateListener(UndoableStateListener listener) {
        undoListeners.add(listener);
    }

    public void removeUndoableStateListener(UndoableStateListener listener) {
        undoListeners.remove(listener);
    }

    /** Runs a change and keeps it for undo; a new change ends what could be redone. */
    private void perform(Runnable redo, Runnable undo) {
        // The change runs before it is stored; if it throws, no step is recorded.
        redo.run();
        undoSteps.addLast(new Step(undo, redo));
        // Once a new change follows an undo, the steps that could have been redone are dropped.
        redoSteps.clear();
        changed();
    }

    /** Saves the model; the save tells the model's listeners of the change. */
    private void changed() {
        // Every change, undo and redo saves the whole model before listeners update their undo and
        // redo state.
        save(model.getModelData());
        undoListeners.forEach(UndoableStateListener::undoableStateChanged);
    }

    private void insert(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        // Vertices go in before relations, so each relation's ends are present when it is
        // inserted.
        vertices.forEach(model.getModelData()::insertVertex);
        edges.forEach(model.getModelData()::insertEdge);
    }

    /** Removes the items; a removed symbol's hover bar and quick-draw handles go with it. */
    private void delete(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        // Relations come out before their ends, the reverse of the order in `insert`.
        edges.forEach(model.getModelData()::removeEdge);
        vertices.forEach(model.getModelData()::removeVertex);
        // A decorator still hovering a removed symbol stops, so its bar or handles do not stay on
        // the canvas.
        vertices.forEach(v -> view.getViewDecorators().stream().filter(d -> d.isHovering(v)).forEach(ViewDecorator::stopHover));
    }

    /**
     * Returns false and hands the error to the model's error handler when the stored object was
     * changed elsewhere.
     */
    private boolean save(MTDataObject object) {
        try {
            object.save();
            return true;
        } catch (MTRemoteChangeException ex) {
            model.getDefaultErrorHandler().remoteChangeException(ex);
            return false;
        }
    }

    // The view

    public double getZoom() {
        return view.getZoom();
    }

    public void setZoom(double zoom) {
        view.setZoom(zoom);
    }

    /** Reads the model from the store again; what could be undone is forgotten. */
    public void reload() {
        // Leaves any placing mode before the data is replaced.
        cancelPlacement();
        undoSteps.clear();
        redoSteps.clear();
        model.reload();
        // Listeners hear that both stacks are now empty, so undo and redo controls update.
        undoListeners.forEach(UndoableStateListener::undoableStateChanged);
    }

    public void dispose() {
        // Disposes of the toolbar actions and clears both stacks and all undo listeners.
        toolbarActions.dispose();
        undoSteps.clear();
        redoSteps.clear();
        undoListeners.clear();
    }

    /** Puts the hover bar and, where the repository has quick draw, its handles on the view. */
    public void installViewDecorators() {
        // The hover bar is always installed; quick-draw handles are added only when the repository
        // setting turns them on.
        LiteActionDecorator actions = new LiteActionDecorator(this, view);
        view.addViewDecorator(actions);
        if (RepositoryConfigurationManager.instance().isQuickdraw()) {
            QuickDrawDecorator quickDraw = new QuickDrawDecorator(this, view);
            // The two decorators each hold a reference to the other.
            actions.setQuickDrawDecorator(quickDraw);
            quickDraw.setActionDecorator(actions);
            view.addViewDecorator(quickDraw);
        }
    }

    /**
     * Asks for the name of a new symbol of the vertex's variant, then places it in the bounds, related
     * to the vertex; a vertex no longer in the model starts nothing.
     */
    public void quickDraw(MTCompleteVertex from, Rectangle bounds) {
        // Quick draw that starts from a vertex removed in the meantime does nothing.
        if (isEditable() && model.getModelData().getVertices().contains(from)) {
            new NamingWorker(from.getVariant(), bounds, from).show();
        }
    }

    /** Places the named or chosen symbol; from quick draw, related to the symbol it started at. */
    private class NamingWorker extends ShowBubbleAndCreateSymbolWorker {

        private final Rectangle bounds;
        private final MTCompleteVertex from;

        NamingWorker(SymbolVariant variant, Rectangle bounds, MTCompleteVertex from) {
            super(model.getModelData(), variant, bounds, true, view);
            this.bounds = bounds;
            this.from = from;
        }

        @Override
        protected void done() {
            try {
                // A null result from the worker means no symbol was chosen, and nothing is placed.
                MTSymbol symbol = get();
                if (symbol != null) {
                    MTCompleteVertex vertex = addSymbol(symbol, bounds);
                    // The font and colour chosen in the bubble apply only when they were set.
                    if (getFont() != null) {
                        vertex.setLabelFont(getFont());
                    }
                    if (getFontColor() != null) {
                        vertex.setLabelColor(getFontColor());
                    }
                    if (from != null) {
                        // `addRelation` selects the new relation, so the new symbol is selected
                        // again afterwards.
                        addRelation(from, vertex);
                        selection.select(vertex);
                    }
                }
            } catch (InterruptedException | ExecutionException ex) {
                // An interrupted or failed worker is logged, and nothing is added.
                Logger.getLogger(DefaultModelingController.class.getName()).log(Level.SEVERE, "Placing failed", ex);
            }
        }
    }

    /** Renames the vertex's symbol, restyles its label, or puts another symbol in its place; each undoable. */
    private class RenameBubble extends SymbolBubbleEditorForRename {

        private final MTCompleteVertex vertex;

        RenameBubble(MTCompleteVertex vertex) {
            super(vertex, true, true, view);
            this.vertex = vertex;
        }

        @Override
        protected void onChange(String text, Font font, Color color, Boolean translated, boolean colorEdited) {
            MTCompleteSymbol symbol = vertex.getSymbol();
            MTLanguage current = model.getLanguage();
            boolean translate = Boolean.TRUE.equals(translated);
            // Returns at once when the title, font, colour and translated mark are all unchanged,
            // so no empty step is recorded.
            if (text.equals(symbol.getRawTitle()) && font == null && !colorEdited
                    && (translated == null || translate == symbol.isTranslated(current))) {
                return;
            }
            // The label state is captured before any edit, to serve as the undo.
            Runnable before = labelState(vertex);
            // For example, with the current language English and Swedish untranslated, a new title
            // with translate false goes to both; with translate true it goes to English only.
            boolean retitle = !text.equals(symbol.getRawTitle());
            for (MTLanguage language : model.getStore().getCurrentLanguages()) {
                // Untranslated texts follow an edited one; a translation stays this language's own.
                if (retitle && (language.equals(current) || !translate && !symbol.isTranslated(language))) {
                    symbol.setTitle(language, text);
                }
            }
            // A null translated value leaves the marks as they are.
            if (translated != null) {
                symbol.setTranslated(current, translate);
            }
            if (font != null) {
                vertex.setLabelFont(font);
            }
            if (colorEdited) {
                vertex.setLabelColor(color);
            }
            // The redo restores the edited state, which is already in place, and saves the symbol.
            // The undo restores the earlier state.
            perform(labelState(vertex), before);
        }

        @Override
        protected void onReplace(long id, Font font, Color color, boolean colorEdited) {
            // An unknown id, or the symbol the vertex already shows, changes nothing.
            MTSymbol other = model.getStore().getSymbolStore().findSymbol(id);
            if (other == null || id == vertex.getSymbolID()) {
                return;
            }
            MTCompleteModel data = model.getModelData();
            // The new vertex takes over the old vertex's attributes, bounds and label bounds, so
            // only the symbol differs.
            MTCompleteVertex copy = data.addSymbol(other, vertex.getBounds().getLocation());
            copy.copyAttributes(vertex);
            copy.setBounds(vertex.getBounds());
            vertex.getLanguages().forEach(l -> copy.setLabelBounds(l, vertex.getLabelBounds(l)));
            if (font != null) {
                copy.setLabelFont(font);
            }
            if (colorEdited) {
                copy.setLabelColor(color);
            }
            List<MTCompleteEdge> edges = new ArrayList<>(vertex.getInEdges());
            edges.addAll(vertex.getOutEdges());
            List<MTCompleteEdge> copies = new ArrayList<>();
            for (MTCompleteEdge edge : edges) {
                // Each relation is rebuilt with the new vertex at whichever end was the old one; a
                // relation from the vertex to itself gets the new vertex at both ends.
                MTCompleteEdge e = data.addEdge(edge.getType(), edge.getFrom() == vertex ? copy : edge.getFrom(),
                        edge.getTo() == vertex ? copy : edge.getTo());
                e.setEdgeRouter(edge.getEdgeRouter());
                copies.add(e);
            }
            // The redo swaps the old vertex and its relations for the new vertex and the rebuilt
            // relations, and the undo swaps them back.
            perform(() -> {
                delete(List.of(vertex), edges);
                insert(List.of(copy), copies);
            }, () -> {
                delete(List.of(copy), copies);
                insert(List.of(vertex), edges);
            });
            selection.select(copy);
        }

        @Override
        protected void onCancel() {
        }

        @Override
        protected boolean hasTranslationSupport(MTCompleteVertex vertex) {
            // Translation is offered only when more than one language is current.
            return model.getStore().getCurrentLanguages().size() > 1;
        }

        @Override
        protected boolean isTranslated(MTCompleteVertex vertex) {
            return vertex.getSymbol().isTranslated(model.getLanguage());
        }
    }

    /** Puts back the titles, translated marks and label look that the vertex has now. */
    private Runnable labelState(MTCompleteVertex vertex) {
        // The titles and marks are read now, not when the returned action runs, so the action
        // restores this moment's state.
        MTCompleteSymbol symbol = vertex.getSymbol();
        Map<MTLanguage, String> titles = new HashMap<>();
        Set<MTLanguage> translated = new HashSet<>();
        for (MTLanguage language : model.getStore().getCurrentLanguages()) {
            titles.put(language, symbol.getTitle(language));
            if (symbol.isTranslated(language)) {
                translated.add(language);
            }
        }
        Font font = vertex.getLabelFont();
        Color color = vertex.getLabelColor();
        // The same shape serves as both redo and undo; it also saves the symbol, since titles
        // belong to the symbol rather than to this model.
        return () -> {
            titles.forEach((language, title) -> {
                symbol.setTitle(language, title);
                symbol.setTranslated(language, translated.contains(language));
            });
            vertex.setLabelFont(font);
            vertex.setLabelColor(color);
            save(symbol);
        };
    }

    private ModelingToolbar toolbar;
    private ToolbarActions toolbarActions;
    /**
     * The groups last built for the toolbar; `performShortcut` also searches them.
     */
    private List<ModelingActionGroup> toolbarGroups = List.of();
    /** The edit and workflow state the toolbar was built for. */
    private String toolbarState;
    /**
     * Symbol type changes, relation type changes and loads always rebuild the toolbar; other model
     * changes rebuild it only when the edit or workflow state differs.
     */
    private final ModelingModelAdapter toolbarRebuilder = new ModelingModelAdapter() {
        @Override
        public void symbolTypesChanged(ModelingModelEvent evt) {
            rebuildToolbar();
        }

        @Override
        public void edgeTypesChanged(ModelingModelEvent evt) {
            rebuildToolbar();
        }

        @Override
        public void modelLoaded(ModelingModelEvent evt) {
            rebuildToolbar();
        }

        @Override
        public void modelChanged(ModelingModelEvent evt) {
            // The compared strings join the editable flag and the workflow state, so ordinary
            // edits do not rebuild the toolbar.
            if (!toolbarState().equals(toolbarState)) {
                rebuildToolbar();
            }
        }
    };

    /** Puts the toolbar above the canvas; it highlights the tool whose mode lasts. */
    private void initToolbar() {
        toolbar = new ModelingToolbar(LanguageManager.getInstance().getLanguageBundle());
        toolbarActions = new ToolbarActions(this, view, model, shell, iconFactory);
        view.setToolbar(toolbar);
        model.addModelingModelListener(toolbarRebuilder);
        // Highlights the variant being placed, the "RELATION" tool while drawing, or nothing in
        // select mode.
        addPropertyChangeListener("mode", e -> toolbar.select(mode == Mode.PLACE_SYMBOL ? placing.getID()
                : mode == Mode.DRAW_RELATION ? "RELATION" : null));
        rebuildToolbar();
    }

    private String toolbarState() {
        // The editable flag and the workflow state, joined by a space.
        return isEditable() + " " + model.getModelData().getWorkflowState();
    }

    /** Builds the toolbar again for the model type, the routers, the languages and the layers. */
    private void rebuildToolbar() {
        ModelType type = model.getModelData().getType();
        toolbarState = toolbarState();
        // The state is recorded before the groups are built, so the next model change is compared
        // against this build.
        toolbarGroups = toolbarActions.createActions(type.getSymbolTypes(), type.getEdgeTypes(), edgeRouters,
                model.getStore().getCurrentLanguages(), model.getLayerTypes(), List.of());
        toolbar.setupToolBar(toolbarGroups);
        toolbar.repaint();
    }

    public boolean isQuickDrawEnabled() {
        return decoratorFilter.isActive(DecoratorFilter.QUICK_DRAW);
    }

    /** Switches the quick-draw decorator on or off and keeps the choice in the settings file. */
    public void setQuickDrawEnabled(boolean enabled) {
        decoratorFilter.setActive(DecoratorFilter.QUICK_DRAW, enabled);
        // Stores the application properties at once, so the choice outlasts the session.
        ApplicationProperties.storeProperties();
    }

    /** The point of the canvas that the last context menu opened at; its entries' popups open there. */
    private Point menuPoint = new Point();

    public void pasteAsCopy() {
        paste(true);
    }

    private MTCompleteSymbol copyOf(MTCompleteSymbol symbol) {
        // A random UUID string names the new symbol, which keeps the source's variant and its
        // titles in the current languages.
        MTCompleteSymbol copy = model.getStore().getCurrentWorkspace().createSymbol(symbol.getVariant(),
                UUID.randomUUID().toString());
        model.getStore().getCurrentLanguages().forEach(l -> copy.setTitle(l, symbol.getTitle(l)));
        // The new symbol is saved before a vertex uses it.
        save(copy);
        return copy;
    }

    /** Puts an image of the selection, with the ends of its relations, on the clipboard. */
    public void copySpecial() {
        Set<MTCompleteVertex> vertices = new LinkedHashSet<>(selection.getVertices());
        Set<MTCompleteEdge> edges = new LinkedHashSet<>(selection.getEdges());
        // The ends of selected relations are added, so the image shows each relation with both of
        // its symbols.
        edges.forEach(e -> {
            vertices.add(e.getFrom());
            vertices.add(e.getTo());
        });
        // Relations among the selected symbols are added even when they were not selected
        // themselves.
        edges.addAll(relationsAmong(selection.getVertices()));
        if (!vertices.isEmpty()) {
            clipboard.copyImage(new ArrayList<>(vertices), new ArrayList<>(edges));
        }
    }

    /** Gives each item a new value as one change; undo gives each its old value back. */
    private <T, V> void set(List<T> items, Function<T, V> getter, BiConsumer<T, V> setter, Function<T, V> value) {
        // Old and new values are computed once, before the change. Undo and redo then replay these
        // fixed lists by index.
        if (isEditable() && !items.isEmpty()) {
            List<V> before = new ArrayList<>();
            List<V> after = new ArrayList<>();
            items.forEach(item -> {
                before.add(getter.apply(item));
                after.add(value.apply(item));
            });
            // The two lists match `items` by index, which `setAll` relies on.
            perform(() -> setAll(items, setter, after), () -> setAll(items, setter, before));
        }
    }

    private static <T, V> void setAll(List<T> items, BiConsumer<T, V> setter, List<V> values) {
        for (int i = 0; i < items.size(); i++) {
            setter.accept(items.get(i), values.get(i));
        }
    }

    /** Sets the flag on every item, or clears it on every one where all have it. */
    private <T> void toggle(List<T> items, Predicate<T> getter, BiConsumer<T, Boolean> setter) {
        // For example, flags [true, false] give all=false, so every item is set to true; flags
        // [true, true] clear all of them.
        boolean all = items.stream().allMatch(getter);
        set(items, getter::test, setter, item -> !all);
    }

    public void freeze() {
        toggle(selection.getVertices(), MTCompleteVertex::isFrozen, MTCompleteVertex::setFrozen);
    }

    public void holder() {
        toggle(selection.getVertices(), MTCompleteVertex::isHolder, MTCompleteVertex::setHolder);
    }

    public void lockProportions() {
        toggle(selection.getVertices(), MTCompleteVertex::isLockedProportions, MTCompleteVertex::setLockedProportions);
    }

    public void centerAlignLabel() {
        toggle(selection.getVertices(), MTCompleteVertex::isCenterLabel, MTCompleteVertex::setCenterLabel);
    }

    public void showLabels() {
        toggle(selection.getVertices(), MTCompleteVertex::isShowLabel, MTCompleteVertex::setShowLabel);
    }

    /** Adds the symbols that lie on a moved holder, drawn above it, and are not frozen. */
    private void addHeld(List<MTCompleteVertex> moved) {
        List<MTCompleteVertex> all = model.getModelData().getVertices();
        // The loop is by index while `moved` grows, so a held symbol that is itself a holder also
        // brings along what it holds.
        for (int i = 0; i < moved.size(); i++) {
            MTCompleteVertex holder = moved.get(i);
            if (holder.isHolder()) {
                // Only vertices after the holder in the model's list are checked; these are the
                // ones drawn above it.
                all.subList(all.indexOf(holder) + 1, all.size()).stream()
                        .filter(v -> !v.isFrozen() && !moved.contains(v) && holder.getBounds().contains(v.getBounds()))
                        .forEach(moved::add);
            }
        }
    }

    /**
     * The selection's vertices without the frozen ones; editing the returned list leaves the
     * selection unchanged.
     */
    private List<MTCompleteVertex> nonFrozen() {
        List<MTCompleteVertex> vertices = selection.getVertices();
        vertices.removeIf(MTCompleteVertex::isFrozen);
        return vertices;
    }

    private void reshape(List<MTCompleteVertex> vertices, Consumer<MTCompleteVertex> edit) {
        if (isEditable() && !vertices.isEmpty()) {
            change(vertices, edit);
        }
    }

    /** Moves the vertex with its labels so that its top left corner is at the point. */
    private static void moveTo(MTCompleteVertex v, Point location) {
        Rectangle bounds = v.getBounds();
        // For example, bounds at (30,40) moved to (50,40) give dx=20, dy=0, and every label shifts
        // by the same amount.
        int dx = location.x - bounds.x;
        int dy = location.y - bounds.y;
        for (MTLanguage l : v.getLanguages()) {
            Rectangle label = v.getLabelBounds(l);
            label.translate(dx, dy);
            v.setLabelBounds(l, label);
        }
        bounds.translate(dx, dy);
        v.setBounds(bounds);
    }

    public void setDefaultSize() {
        reshape(selection.getVertices(), v -> {
            Rectangle old = v.getBounds();
            // The size is reset to 120×60 at the same top-left corner; labels that covered the old
            // bounds cover the new ones.
            Rectangle bounds = new Rectangle(old.getLocation(), SYMBOL_SIZE);
            v.getLanguages().stream().filter(l -> v.getLabelBounds(l).equals(old)).forEach(l -> v.setLabelBounds(l, bounds));
            v.setBounds(bounds);
        });
    }

    public void alignToGrid() {
        Grid grid = Grid.instance();
        // Each unfrozen symbol's top-left corner snaps to the grid, and its labels move with it.
        reshape(nonFrozen(), v -> moveTo(v, new Point(grid.snap(v.getBounds().x), grid.snap(v.getBounds().y))));
    }

    /** Opens the align editor at the last context menu's point, or else above the selection. */
    public void showAlignEditor(boolean atPointer) {
        // Needs at least two unfrozen symbols. Without a pointer point, the popup opens at the top
        // centre of their combined area.
        if (isEditable() && nonFrozen().size() > 1) {
            Rectangle area = nonFrozen().stream().map(MTCompleteVertex::getBounds).reduce(Rectangle::union).get();
            view.showPopup(new AlignEditor(this),
                    atPointer ? menuPoint : view.getViewPoint(new Point((int) area.getCenterX(), area.y)));
        }
    }

    /** Aligns the selected symbols that are not frozen on a side or centre of their area, or spaces them evenly. */
    public void align(AlignEditor.Alignment alignment) {
        List<MTCompleteVertex> vertices = nonFrozen();
        if (vertices.size() < 2) {
            return;
        }
        Rectangle area = vertices.stream().map(MTCompleteVertex::getBounds).reduce(Rectangle::union).get();
        boolean across = alignment == AlignEditor.Alignment.HORIZONTAL;
        if (across || alignment == AlignEditor.Alignment.VERTICAL) {
            // Distribution works along x for HORIZONTAL and along y for VERTICAL.
            ToIntFunction<Rectangle> start = across ? r -> r.x : r -> r.y;
            ToIntFunction<Rectangle> length = across ? r -> r.width : r -> r.height;
            // Sorting by start keeps the symbols' order along the axis; only the spaces between
            // them change.
            vertices.sort(Comparator.comparingInt(v -> start.applyAsInt(v.getBounds())));
            // For example, an area 300 wide holding widths 50, 60 and 40 leaves 150 of space,
            // which gives a gap of 75 between each pair.
            double gap = (double) (length.applyAsInt(area) - vertices.stream().mapToInt(v -> length.applyAsInt(v.getBounds())).sum())
                    / (vertices.size() - 1);
            Map<MTCompleteVertex, Integer> places = new HashMap<>();
            double at = start.applyAsInt(area);
            for (MTCompleteVertex v : vertices) {
                // Continuing the example, from area x=0 the starts are 0, 125 and 260, and the
                // last symbol ends at 300.
                places.put(v, (int) Math.round(at));
                at += length.applyAsInt(v.getBounds()) + gap;
            }
            reshape(vertices, v -> moveTo(v, across ? new Point(places.get(v), v.getBounds().y)
                    : new Point(v.getBounds().x, places.get(v))));
            return;
        }
        // The other alignments move each symbol only along the one axis; the area is computed once
        // before any move.
        reshape(vertices, v -> {
            Rectangle b = v.getBounds();
            switch (alignment) {
            case LEFT -> b.x = area.x;
            // For example, an area from x=100 to 300 has centre 200; a symbol 60 wide gets x=170.
            case CENTER -> b.x = (int) area.getCenterX() - b.width / 2;
            case RIGHT -> b.x = area.x + area.width - b.width;
            case TOP -> b.y = area.y;
            case MIDDLE -> b.y = (int) area.getCenterY() - b.height / 2;
            default -> b.y = area.y + area.height - b.height;
            }
            moveTo(v, b.getLocation());
        });
    }

    /** Two symbols are selected: the first has a fill colour of its own, and the second's shape may take one. */
    public boolean canFill() {
        List<MTCompleteVertex> vertices = selection.getVertices();
        // The first selected symbol must have its own fill colour, and exactly two must be
        // selected.
        if (vertices.size() != 2 || vertices.get(0).getFillColor() == null) {
            return false;
        }
        MTCompleteVertex target = vertices.get(1);
        Drawable drawable = target.getDrawable();
        // True when at least one of the target's shapes can have its fill paint transformed.
        return drawable != null && IntStream.range(0, drawable.getShapeCount(target.getBounds()))
                .anyMatch(i -> drawable.isPaintTransformable(Drawable.PaintMode.FILL, i));
    }

    /** Fills the second selected symbol with the fill colour of the first. */
    public void fill() {
        if (canFill()) {
            List<MTCompleteVertex> vertices = selection.getVertices();
            // `subList(1, 2)` limits the change to the second symbol, as one undoable step.
            Color color = vertices.get(0).getFillColor();
            set(vertices.subList(1, 2), MTCompleteVertex::getFillColor, MTCompleteVertex::setFillColor, v -> color);
        }
    }

    private Window window() {
        return SwingUtilities.getWindowAncestor(view);
    }

    private static String text(String key) {
        return LanguageManager.getInstance().getLanguageBundle().getString(key);
    }

    /** The fill and line colours of the selected symbols. */
    public void editVertexAppearance() {
        List<MTCompleteVertex> vertices = selection.getVertices();
        if (isEditable() && !vertices.isEmpty()) {
            // The first selected symbol's fill and line colours prefill the editor; on OK every
            // selected symbol gets both, and undo restores each symbol's own pair.
            view.showPopup(new AppearanceEditor(window(), List.of(text("AppearanceEditor.fill"), text("AppearanceEditor.line")),
                    Arrays.asList(vertices.get(0).getFillColor(), vertices.get(0).getLineColor()),
                    colors -> set(vertices, v -> Arrays.asList(v.getFillColor(), v.getLineColor()), (v, c) -> {
                        v.setFillColor(c.get(0));
                        v.setLineColor(c.get(1));
                    }, v -> colors)), menuPoint);
        }
    }

    /** The line colour of the selected relations. */
    public void editEdgeAppearance() {
        List<MTCompleteEdge> edges = selection.getEdges();
        if (isEditable() && !edges.isEmpty()) {
            // Same as for symbols, but with only a line colour, applied to every selected
            // relation.
            view.showPopup(new AppearanceEditor(window(), List.of(text("AppearanceEditor.line")),
                    Arrays.asList(edges.get(0).getLineColor()),
                    colors -> set(edges, MTCompleteEdge::getLineColor, MTCompleteEdge::setLineColor, e -> colors.get(0))),
                    menuPoint);
        }
    }

    /** Shows a picture, chosen from the files, in the selected symbols. */
    public void showImageEditor() {
        List<MTCompleteVertex> vertices = selection.getVertices();
        if (!isEditable() || vertices.isEmpty()) {
            return;
        }
        File file = UISwingUtils.selectFile(view, JFileChooser.OPEN_DIALOG, null, text("Image"), null,
                text("ImageChooser.images"), ImageIO.getReaderFileSuffixes());
        if (file != null) {
            try {
                // `ImageIO.read` returns null when no reader handles the file; throwing here sends
                // that case to the same error message.
                BufferedImage image = ImageIO.read(file);
                if (image == null) {
                    throw new IOException("Not an image: " + file);
                }
                set(vertices, MTCompleteVertex::getImage, MTCompleteVertex::setImage, v -> image);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(view, text("ImageChooser.unreadable"), text("Image"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The reorder works on a copy of the current order, and an unchanged result records nothing.
     */
    private void order(UnaryOperator<List<MTCompleteVertex>> reorder) {
        MTCompleteModel data = model.getModelData();
        List<MTCompleteVertex> before = new ArrayList<>(data.getVertices());
        List<MTCompleteVertex> after = reorder.apply(new ArrayList<>(before));
        if (isEditable() && !after.equals(before)) {
            perform(() -> data.setVertexOrder(after), () -> data.setVertexOrder(before));
        }
    }

    /** Each selected symbol passes the next symbol above (way 1) or below (-1) it that it overlaps. */
    private List<MTCompleteVertex> step(List<MTCompleteVertex> order, int way) {
        for (MTCompleteVertex v : selection.getVertices()) {
            int i = order.indexOf(v);
            // Walks up or down from the symbol's position until it finds the nearest overlapping
            // symbol.
            for (int j = i + way; j >= 0 && j < order.size(); j += way) {
                if (order.get(j).getBounds().intersects(v.getBounds())) {
                    order.remove(i);
                    // For example, in [a, v, b, c] with b overlapping, way 1 removes v and inserts
                    // it at index 2, giving [a, b, v, c].
                    order.add(j, v);
                    break;
                }
            }
        }
        return order;
    }

    public void moveForward() {
        order(o -> step(o, 1));
    }

    public void moveBackward() {
        order(o -> step(o, -1));
    }

    public void moveToFront() {
        order(o -> {
            // The selected symbols move to the end of the list, in selection order.
            o.removeAll(selection.getVertices());
            o.addAll(selection.getVertices());
            return o;
        });
    }

    public void moveToBack() {
        order(o -> {
            o.removeAll(selection.getVertices());
            // The selected symbols move to the start of the list, in selection order.
            o.addAll(0, selection.getVertices());
            return o;
        });
    }

    /**
     * The old value is the type of the vertex's current layer, or null when it has none.
     */
    public void moveToLayer(MTLayerType type) {
        set(selection.getVertices(), v -> v.getLayer() == null ? null : v.getLayer().getLayerType(),
                MTCompleteVertex::setLayer, v -> type);
    }

    /** Lets the user choose a symbol type of the model type for the selected symbols. */
    public void switchSymbolType() {
        List<MTCompleteVertex> vertices = selection.getVertices();
        if (isEditable() && !vertices.isEmpty()) {
            List<SymbolVariant> variants = new ArrayList<>();
            model.getModelData().getType().getSymbolTypes().forEach(t -> variants.addAll(t.getVariants()));
            view.showPopup(new TypeChooser<SymbolVariant>(window(), variants, vertices.get(0).getVariant(),
                    SymbolVariant::getName, v -> iconFactory.createDrawableIcon(v, new Dimension(16, 16)),
                    v -> switchSymbolType(v)), menuPoint);
        }
    }

    /** Gives the symbols of the selected vertices the variant, in every model that shows them. */
    public void switchSymbolType(SymbolVariant variant) {
        // Each symbol appears once even when several selected vertices show it.
        List<MTCompleteSymbol> symbols = selection.getVertices().stream().map(MTCompleteVertex::getSymbol).distinct()
                .collect(Collectors.toList());
        set(symbols, MTCompleteSymbol::getVariant, (symbol, v) -> {
            // Each symbol is saved as its variant is set, on undo and redo too, since symbols are
            // shared across models.
            symbol.setVariant(v);
            save(symbol);
        }, symbol -> variant);
    }

    /**
     * Gives the relations the type; without one the user chooses among the model type's relation
     * types, in a chooser at the last context menu's point or else at the first relation.
     */
    public void editEdges(Collection<MTCompleteEdge> edges, EdgeType type, boolean atPointer) {
        List<MTCompleteEdge> list = new ArrayList<>(edges);
        // With a type given, it is applied at once as one step; without one, the chooser calls
        // back into this method with the type picked.
        if (type != null) {
            set(list, MTCompleteEdge::getType, MTCompleteEdge::setType, e -> type);
        } else if (isEditable() && !list.isEmpty()) {
            List<Point> path = DefaultModelingModel.getPath(list.get(0));
            Point first = path.get(0);
            Point last = path.get(path.size() - 1);
            // Without a pointer point, the chooser opens at the midpoint of the first relation's
            // first and last path points.
            view.showPopup(new TypeChooser<EdgeType>(window(), model.getModelData().getType().getEdgeTypes(),
                    list.get(0).getType(), EdgeType::getName, t -> null, t -> editEdges(list, t, atPointer)),
                    atPointer ? menuPoint : view.getViewPoint(new Point((first.x + last.x) / 2, (first.y + last.y) / 2)));
        }
    }

    public void reverseEdgeDirection() {
        List<MTCompleteEdge> edges = selection.getEdges();
        if (isEditable() && !edges.isEmpty()) {
            // Undo reverses again, since reversing a relation twice brings back its first
            // direction.
            perform(() -> edges.forEach(MTCompleteEdge::reverse), () -> edges.forEach(MTCompleteEdge::reverse));
        }
    }

    public void setEdgeHideArrows(List<MTCompleteEdge> edges, boolean hide) {
        set(edges, MTCompleteEdge::isHideArrows, MTCompleteEdge::setHideArrows, e -> hide);
    }

    public void toggleEdgeLabelRotation() {
        toggle(selection.getEdges(), MTCompleteEdge::isLabelAlongLine, MTCompleteEdge::setLabelAlongLine);
    }

    /**
     * All control points of the selected relations are removed as one undoable change.
     */
    public void clearSelectedEdge() {
        set(selection.getEdges(), MTCompleteEdge::getControlPoints, MTCompleteEdge::setControlPoints, e -> List.of());
    }

    /** Adds a control point at the point of the canvas to the selected relations. */
    public void newControlPoint(Point viewPoint) {
        // The view point becomes a model point once, and every selected relation gets that same
        // point appended.
        Point point = view.getModelPoint(viewPoint);
        set(selection.getEdges(), MTCompleteEdge::getControlPoints, MTCompleteEdge::setControlPoints, e -> {
            List<Point> points = e.getControlPoints();
            points.add(point);
            return points;
        });
    }

    public void setEdgeRouterOnSelectedEdge(EdgeRouter router) {
        set(selection.getEdges(), MTCompleteEdge::getEdgeRouter, MTCompleteEdge::setEdgeRouter, e -> router);
    }

    /** Makes a new model the breakdown of the selected symbol or relation, and opens it. */
    public void createBreakdown() {
        List<MTCompleteVertex> vertices = selection.getVertices();
        List<MTCompleteEdge> edges = selection.getEdges();
        MTModelHeader created = null;
        if (vertices.size() == 1) {
            // A single selected symbol is used first, then a single relation. Any other selection,
            // or a type with no breakdown type, makes and opens nothing.
            ModelType type = breakdowns.getBreakdownType(vertices.get(0).getType());
            created = type == null ? null : breakdowns.createBreakdown(type, vertices.get(0));
        } else if (edges.size() == 1) {
            ModelType type = breakdowns.getBreakdownType(edges.get(0).getType());
            created = type == null ? null : breakdowns.createBreakdown(type, edges.get(0));
        }
        if (created != null) {
            shell.open(created);
        }
    }

    public void removeBreakdown(MTCompleteSymbol symbol, MTModelHeader breakdown) {
        breakdowns.removeBreakdown(breakdown, symbol);
    }

    public void removeBreakdown(MTCompleteEdge edge, MTModelHeader breakdown) {
        breakdowns.removeBreakdown(breakdown, edge);
    }
}
