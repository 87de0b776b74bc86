/*
 * Hosts a zoomable drawing surface inside a scroll pane and routes pointer, wheel and key input to
 * the selection model, the view decorators and the controller. A press picks a drag kind from the
 * controller's mode, the modifiers, the handles of a single selected vertex and the item under the
 * pointer. The drag state fields are shared by the mouse listener and the painter, which draws a
 * dashed preview until release turns the gesture into one controller or selection call. All
 * geometry is kept in model units and converted with the zoom only where view points enter or
 * leave. The controller must be set before input or painting begins, since the key, mouse and
 * paint paths call it without a null check. Popup menus are built from action trees, and lazy
 * groups are filled when first opened.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.gui.SnapManager;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The editor's canvas in a scroll pane. It paints the model through the renderer at its zoom,
 * shows the selection, hosts the view decorators, and turns the pointer and the keys into calls of
 * the controller. The free north side of this panel is for a toolbar.
 */
public class DefaultModelingView extends JPanel {

    /**
     * Every zoom change, whether from keys, the wheel or callers, is clamped into 0.25 to 4 by
     * setZoom, so seven zoom-in steps of 1.25 from 1 stop at 4 instead of about 4.77.
     */
    public static final double MIN_ZOOM = 0.25;
    public static final double MAX_ZOOM = 4;
    private static final Color SELECTION = new Color(0x2f6fd0);
    /**
     * Side of a resize handle in view pixels; handles() divides it by the zoom so the squares keep
     * the same screen size at every zoom.
     */
    private static final int HANDLE = 6;
    /** How near, in view pixels, a click must be to a relation to hit it. */
    private static final int REACH = 4;

    /**
     * The gesture in progress between press and release: chosen in mousePressed, previewed by
     * paintDrag and acted on in mouseReleased, and reset to NONE on every release and on Escape.
     */
    private enum Drag {
        NONE, MOVE, RESIZE, FRAME, RELATION
    }

    private final Grid grid;
    private final SnapManager snapManager;
    private final Margin margin;
    private final DefaultModelingModel model;
    private final DefaultSelectionModel selection;
    private final Surface canvas = new Surface();
    private final JScrollPane scrollPane = new JScrollPane(canvas);
    /**
     * Copy-on-write, so decorators can be added while a paint or event loop is iterating over
     * them.
     */
    private final List<ViewDecorator> decorators = new CopyOnWriteArrayList<>();
    /**
     * Any load, language change or content change of the model only resizes and repaints the
     * canvas; the view keeps no copy of model data that would need updating.
     */
    private final ModelingModelAdapter modelListener = new ModelingModelAdapter() {
        @Override
        public void languageChanged(ModelingModelEvent evt) {
            refresh();
        }

        @Override
        public void modelLoaded(ModelingModelEvent evt) {
            refresh();
        }

        @Override
        public void modelChanged(ModelingModelEvent evt) {
            refresh();
        }
    };
    /**
     * Replaceable through setRenderer; while it is null the model itself is not painted.
     */
    private ModelRenderer renderer;
    private final DrawableRenderer drawableRenderer;
    private DefaultModelingController controller;
    private double zoom = 1;

    private Drag drag = Drag.NONE;
    /**
     * Model point of the last press; the MOVE offset and the FRAME rectangle are measured from it.
     */
    private Point pressPoint;
    /**
     * Latest model point of the pointer, set on press, drag, move and release; it is null until
     * the first press or move, which the placement preview checks.
     */
    private Point mousePoint;
    /**
     * Handle index 0 to 7 of the current RESIZE; only read while drag is RESIZE.
     */
    private int handle = -1;
    /**
     * The vertex being resized, or the source vertex of a relation being drawn.
     */
    private MTCompleteVertex dragged;

    public DefaultModelingView(Shell shell, Grid grid, SnapManager snapManager, Margin margin, ModelRenderer renderer,
            DrawableRenderer drawableRenderer, DefaultModelingModel model, DefaultSelectionModel selectionModel,
            MTRepository repository, ResourceBundle bundle) {
        super(new BorderLayout());
        this.grid = grid;
        this.snapManager = snapManager;
        this.margin = margin;
        this.renderer = renderer;
        this.drawableRenderer = drawableRenderer;
        this.model = model;
        this.selection = selectionModel;
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
        model.addModelingModelListener(modelListener);
        selectionModel.addSelectionListener(evt -> canvas.repaint());
        Mouse mouse = new Mouse();
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        // Decorators see each key first, and the first that claims it ends handling. After that,
        // only keys with no binding in the canvas's own focused input map are offered to the
        // controller as shortcuts, so a key handled by bindKeys is never also sent there.
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                for (ViewDecorator d : getActiveDecorators()) {
                    if (d.keyPressed(e)) {
                        e.consume();
                        return;
                    }
                }
                KeyStroke key = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiersEx());
                if (canvas.getInputMap(WHEN_FOCUSED).get(key) == null && controller.performShortcut(key)) {
                    e.consume();
                }
            }
        });
        // Focus is needed both by the key listener and by the WHEN_FOCUSED bindings; mousePressed
        // requests it on every press.
        canvas.setFocusable(true);
        bindKeys();
    }

    /** The controller that this view calls; set by the controller when it is built. */
    void setController(DefaultModelingController controller) {
        this.controller = controller;
    }

    private void bindKeys() {
        // The toolkit's menu shortcut mask: Command on macOS, Control on other platforms.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "remove", () -> controller.remove());
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "remove", () -> controller.remove());
        // Dropping the drag state first means a pending gesture shows no preview anymore, and its
        // release does nothing except notify the decorators.
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel", () -> {
            drag = Drag.NONE;
            controller.cancelPlacement();
        });
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_C, menu), "copy", () -> controller.copy());
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_X, menu), "cut", () -> controller.cut());
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_V, menu), "paste", () -> controller.paste());
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu), "undo", () -> controller.undo());
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menu), "redo", () -> controller.redo());
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu | InputEvent.SHIFT_DOWN_MASK), "redo", () -> controller.redo());
        // Plus and equals both zoom in, because on many keyboards plus is typed as Shift and
        // equals. Each step multiplies by 1.25, so two steps from 1 give 1.5625.
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, menu), "zoomIn", () -> setZoom(zoom * 1.25));
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, menu), "zoomIn", () -> setZoom(zoom * 1.25));
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, menu), "zoomOut", () -> setZoom(zoom / 1.25));
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_0, menu), "zoomReset", () -> setZoom(1));
    }

    /**
     * Puts the stroke under the name in the focused input map and a wrapping action under that
     * name in the action map. Several strokes can share one name, and a later registration with
     * the same name replaces the action.
     */
    private void bind(KeyStroke key, String name, Runnable action) {
        canvas.getInputMap(WHEN_FOCUSED).put(key, name);
        canvas.getActionMap().put(name, new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    /** The canvas: the component that popups and dialogs of the editor are shown on. */
    public JComponent getViewComponent() {
        return canvas;
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Clamps first, then resizes and repaints, then fires a zoom property change with the old
     * value and the clamped value. A request of 10 becomes 4, and when the clamped value equals
     * the old one, Component fires no event.
     */
    public void setZoom(double zoom) {
        double old = this.zoom;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        refresh();
        firePropertyChange("zoom", old, this.zoom);
    }

    /** The model point at the point of the canvas. */
    public Point getModelPoint(Point viewPoint) {
        // Floors instead of truncating, so negative view coordinates also round downward; at zoom
        // 1.5 the view point (10, 3) gives the model point (6, 2).
        return new Point((int) Math.floor(viewPoint.x / zoom), (int) Math.floor(viewPoint.y / zoom));
    }

    /** The point of the canvas at the model point: zoom applied. */
    public Point getViewPoint(Point modelPoint) {
        // Rounds to the nearest pixel: at zoom 1.5 the model point (7, 3) gives view (11, 5),
        // since 10.5 and 4.5 round up, and getModelPoint maps that back to (7, 3).
        return new Point((int) Math.round(modelPoint.x * zoom), (int) Math.round(modelPoint.y * zoom));
    }

    /** The vertex or, where none is, the relation at the point of the canvas; null on empty canvas. */
    public Object getItemAt(Point viewPoint) {
        Point p = getModelPoint(viewPoint);
        // A vertex takes precedence over a relation. The reach is divided by the zoom so it stays
        // 4 screen pixels, which is 2 model units at zoom 2.
        MTCompleteVertex vertex = model.getVertex(p, true, List.of());
        return vertex != null ? vertex : model.getEdge(p, REACH / zoom);
    }

    /** Shows the popup with its arrow at the point of the canvas. */
    public void showPopup(UIPopup popup, Point viewPoint) {
        // Hover feedback of every decorator, not only the active ones, is stopped before the popup
        // takes the pointer.
        decorators.forEach(ViewDecorator::stopHover);
        popup.show(canvas, viewPoint.x, viewPoint.y);
    }

    public void addViewDecorator(ViewDecorator decorator) {
        decorators.add(decorator);
        canvas.repaint();
    }

    public List<ViewDecorator> getViewDecorators() {
        // Returns a copy, so callers cannot add or remove decorators through the returned list.
        return new ArrayList<>(decorators);
    }

    /** The decorators that the user has not switched off. */
    private List<ViewDecorator> getActiveDecorators() {
        // Filters a copy; until the controller is set, every decorator counts as active.
        List<ViewDecorator> active = new ArrayList<>(decorators);
        if (controller != null) {
            active.removeIf(d -> !controller.getDecoratorFilter().isActive(d.getUUID()));
        }
        return active;
    }

    public void setRenderer(ModelRenderer renderer) {
        this.renderer = renderer;
        canvas.repaint();
    }

    /** The canvas paints no model decorators of plug-ins; they are not kept. */
    public void setModelDecorators(List<ModelDecorator> decorators) {
    }

    public void setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        model.setDefaultErrorHandler(handler);
    }

    /** New size and paint, after the model or the zoom changed. */
    void refresh() {
        // revalidate makes the scroll pane ask getPreferredSize again, so the scroll range follows
        // a zoom or content change before the repaint.
        canvas.revalidate();
        canvas.repaint();
    }

    public void dispose() {
        // After this the model no longer refreshes this view, and no decorator paints or receives
        // input.
        model.removeModelingModelListener(modelListener);
        decorators.clear();
    }

    private MTCompleteModel data() {
        return model.getModelData();
    }

    private Point snap(Point p) {
        // The snap manager receives the current model data along with the point.
        return snapManager.snap(data(), p);
    }

    /** The handle of a selected vertex at the model point: 0 to 7 clockwise from the top left, or -1. */
    private int handleAt(MTCompleteVertex v, Point p) {
        Rectangle[] handles = handles(v.getBounds());
        for (int i = 0; i < handles.length; i++) {
            if (handles[i].contains(p)) {
                return i;
            }
        }
        return -1;
    }

    private Rectangle[] handles(Rectangle b) {
        // Handle size in model units, rounded up so it never becomes zero: 6 view pixels are 3
        // units at zoom 2 and 24 at zoom 0.25. The points are corners and edge midpoints,
        // clockwise from the top left, so index 3 is the middle of the right edge and 7 the middle
        // of the left edge.
        int s = (int) Math.ceil(HANDLE / zoom);
        int[] xs = {b.x, b.x + b.width / 2, b.x + b.width, b.x + b.width, b.x + b.width, b.x + b.width / 2, b.x, b.x};
        int[] ys = {b.y, b.y, b.y, b.y + b.height / 2, b.y + b.height, b.y + b.height, b.y + b.height, b.y + b.height / 2};
        Rectangle[] result = new Rectangle[8];
        for (int i = 0; i < 8; i++) {
            result[i] = new Rectangle(xs[i] - s / 2, ys[i] - s / 2, s, s);
        }
        return result;
    }

    /** The bounds of the dragged vertex while its handle is at the model point. */
    private Rectangle resized(Rectangle b, Point p) {
        // Moves only the edges that the handle owns: 0, 6 and 7 move the left edge, 2 to 4 the
        // right, 0 to 2 the top and 4 to 6 the bottom. A corner therefore moves two edges and an
        // edge handle one, and each moved edge stays at least 10 units from the opposite edge.
        // Dragging handle 4 of (0,0,50,40) to (5,70) gives (0,0,10,70).
        int left = b.x, top = b.y, right = b.x + b.width, bottom = b.y + b.height;
        if (handle == 0 || handle == 6 || handle == 7) {
            left = Math.min(p.x, right - 10);
        }
        if (handle >= 2 && handle <= 4) {
            right = Math.max(p.x, left + 10);
        }
        if (handle <= 2) {
            top = Math.min(p.y, bottom - 10);
        }
        if (handle >= 4 && handle <= 6) {
            bottom = Math.max(p.y, top + 10);
        }
        return new Rectangle(left, top, right - left, bottom - top);
    }

    private Rectangle frame() {
        // Builds the rectangle spanned by the press point and the current point, whichever way the
        // drag went. A drag from (50,50) to (20,30) gives (20,30,30,20).
        Rectangle r = new Rectangle(pressPoint);
        r.add(mousePoint);
        return r;
    }

    private Cursor cursorAt(Point p) {
        // Priority order: a decorator's cursor first, then a crosshair in any mode other than
        // SELECT, then a resize arrow over a handle of the single selected vertex when editing is
        // allowed, and otherwise the default. The cursor array follows the handle order, so handle
        // 3 shows the east arrow.
        for (ViewDecorator d : getActiveDecorators()) {
            Cursor c = d.getCursor(p);
            if (c != null) {
                return c;
            }
        }
        if (controller.getMode() != DefaultModelingController.Mode.SELECT) {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }
        List<MTCompleteVertex> selected = selection.getVertices();
        if (selected.size() == 1 && controller.isEditable() && handleAt(selected.get(0), p) >= 0) {
            int[] cursors = {Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
                Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR,
                Cursor.W_RESIZE_CURSOR};
            return Cursor.getPredefinedCursor(cursors[handleAt(selected.get(0), p)]);
        }
        return Cursor.getDefaultCursor();
    }

    /** Turns the pointer into selection and controller calls; points go in as model points. */
    private class Mouse extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            canvas.requestFocusInWindow();
            // Press point and current point both start here, so a later drag is measured from this
            // point and a release without movement gives a zero offset.
            Point p = getModelPoint(e.getPoint());
            pressPoint = p;
            mousePoint = p;
            // The popup trigger is tested both on press and on release, because platforms differ
            // in which event reports it.
            if (e.isPopupTrigger()) {
                controller.showContextMenu(e.getPoint());
                return;
            }
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            // A decorator that claims the press stops all further handling, including mode actions
            // and selection.
            for (ViewDecorator d : getActiveDecorators()) {
                if (d.mousePressed(p)) {
                    return;
                }
            }
            switch (controller.getMode()) {
            case PLACE_SYMBOL:
                // Placement happens on the press itself at the snapped point; no drag follows.
                controller.placeSymbolAt(snap(p));
                return;
            case DRAW_RELATION:
                // A relation can only start on a vertex; a press on empty canvas starts nothing.
                dragged = model.getVertex(p, false, List.of());
                drag = dragged == null ? Drag.NONE : Drag.RELATION;
                return;
            default:
                break;
            }
            // Either the platform menu key or Control adds to the selection, so on macOS both
            // Command and Control work.
            boolean adding = (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0
                    || e.isControlDown();
            List<MTCompleteVertex> selected = selection.getVertices();
            // A resize starts only with a plain press on a handle of the single selected vertex;
            // with the adding modifier the press goes to the selection instead.
            if (!adding && selected.size() == 1 && controller.isEditable() && handleAt(selected.get(0), p) >= 0) {
                dragged = selected.get(0);
                handle = handleAt(dragged, p);
                drag = Drag.RESIZE;
                return;
            }
            // getItemAt takes the view point and converts it itself.
            Object item = getItemAt(e.getPoint());
            // The second click of a double click on a vertex goes to the controller and changes
            // neither the selection nor the drag.
            if (e.getClickCount() == 2 && item instanceof MTCompleteVertex) {
                controller.doubleClick((MTCompleteVertex) item, e.getPoint());
                return;
            }
            // With the adding modifier, a hit toggles the item and a miss starts a frame that
            // extends the selection. Without it, a miss clears the selection and starts a fresh
            // frame, and a hit on an item that is already selected keeps the whole multi-selection
            // so all of it can be moved.
            if (adding) {
                if (item != null) {
                    selection.toggle(item);
                } else {
                    drag = Drag.FRAME;
                }
            } else if (item == null) {
                selection.clear();
                drag = Drag.FRAME;
            } else {
                if (!selection.isSelected(item)) {
                    selection.select(item);
                }
                // Only vertices are moved, and only when the model is editable; a press on a
                // relation just selects it.
                drag = item instanceof MTCompleteVertex && controller.isEditable() ? Drag.MOVE : Drag.NONE;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // On the first drag event the stored point still equals the press point, so hover
            // feedback is stopped once as the gesture starts.
            if (drag != Drag.NONE && mousePoint.equals(pressPoint)) {
                decorators.forEach(ViewDecorator::stopHover);
            }
            mousePoint = getModelPoint(e.getPoint());
            canvas.repaint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            Point p = getModelPoint(e.getPoint());
            mousePoint = p;
            // The drag state is cleared before acting, so a repaint triggered by the controller
            // call shows no preview.
            Drag done = drag;
            drag = Drag.NONE;
            if (e.isPopupTrigger()) {
                controller.showContextMenu(e.getPoint());
            } else if (done == Drag.MOVE) {
                // The move is the difference between the snapped selection origin before and
                // after, so the group's top-left corner lands on a snap position instead of the
                // raw offset being snapped. If snap gave (10,10) for an origin of (13,7) and
                // (40,10) for (37,9) after a drag of (+24,+2), the move would be (30,0).
                Point from = snap(selectionOrigin());
                Point to = snap(new Point(selectionOrigin().x + p.x - pressPoint.x, selectionOrigin().y + p.y - pressPoint.y));
                controller.move(to.x - from.x, to.y - from.y);
            } else if (done == Drag.RESIZE) {
                // The pointer is snapped before the new bounds are computed, so the moved edges
                // land on a snap position; dragged was set on press.
                controller.resize(dragged, resized(dragged.getBounds(), snap(p)));
            } else if (done == Drag.FRAME) {
                // Selects the vertices inside the frame and every relation whose two ends are both
                // among them; a relation to a vertex outside the frame stays unselected.
                List<MTCompleteVertex> vs = model.getVertices(frame());
                List<MTCompleteEdge> es = new ArrayList<>();
                data().getEdges().stream().filter(x -> vs.contains(x.getFrom()) && vs.contains(x.getTo())).forEach(es::add);
                // With Control or Meta held at release, the existing selection is kept in front
                // and the framed items are appended without duplicates.
                if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0) {
                    vs.removeAll(selection.getVertices());
                    vs.addAll(0, selection.getVertices());
                    es.removeAll(selection.getEdges());
                    es.addAll(0, selection.getEdges());
                }
                selection.setSelection(vs, es);
            } else if (done == Drag.RELATION) {
                // The source is excluded from the search, so releasing back on it creates no
                // relation to itself, and a release on empty canvas creates nothing.
                MTCompleteVertex target = model.getVertex(p, false, List.of(dragged));
                if (target != null) {
                    controller.addRelation(dragged, target);
                }
            }
            // Decorators are told of every release, including one that ended a gesture they did
            // not start.
            getActiveDecorators().forEach(d -> d.mouseReleased(p));
            canvas.repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            mousePoint = getModelPoint(e.getPoint());
            getActiveDecorators().forEach(d -> d.mouseMoved(mousePoint));
            canvas.setCursor(cursorAt(mousePoint));
            // Only the placement preview follows the pointer, so only that mode repaints on plain
            // moves.
            if (controller.getMode() == DefaultModelingController.Mode.PLACE_SYMBOL) {
                canvas.repaint();
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            // With the menu modifier, each notch zooms by 1.1, in for a rotation away from the
            // user. Otherwise the event is passed on to the scroll pane, because a wheel listener
            // on the canvas keeps wheel events from reaching it.
            if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
                setZoom(e.getWheelRotation() < 0 ? zoom * 1.1 : zoom / 1.1);
            } else {
                scrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(canvas, e, scrollPane));
            }
        }
    }

    /** The top left corner of the selected vertices. */
    private Point selectionOrigin() {
        // Builds the union of the selected vertices' bounds; it is (0,0) when no vertex is
        // selected.
        Rectangle area = null;
        for (MTCompleteVertex v : selection.getVertices()) {
            area = area == null ? v.getBounds() : area.union(v.getBounds());
        }
        return area == null ? new Point() : area.getLocation();
    }

    /** The surface the model is painted on. */
    private class Surface extends JComponent {

        @Override
        public Dimension getPreferredSize() {
            // Reaches the far edge of the content plus the margin, scaled by the zoom and rounded
            // up. The content origin is not subtracted, so space to the left of and above the
            // content is included. Content ending at (400,300) with margin 20 at zoom 1.5 asks for
            // 630 by 480.
            Rectangle bounds = data().getBounds();
            int m = margin.getSize();
            return new Dimension((int) Math.ceil((bounds.x + bounds.width + m) * zoom),
                    (int) Math.ceil((bounds.y + bounds.height + m) * zoom));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Paints on a copy of the graphics, so the scale, strokes and composite set here do
            // not leak into other painting.
            Graphics2D g = (Graphics2D) graphics.create();
            // The background is filled in view pixels before the scale; everything drawn
            // afterwards is in model units.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.scale(zoom, zoom);
            if (grid.isOn()) {
                paintGrid(g);
            }
            // Only visible vertices and relations reach the renderer. Without a renderer, the
            // grid, selection, preview and decorators are still drawn.
            if (renderer != null) {
                renderer.paint(g, data().getVertices().stream().filter(model::isVisible).collect(Collectors.toList()),
                        data().getEdges().stream().filter(model::isVisible).collect(Collectors.toList()), model.getLanguage());
            }
            // The call order sets the layering: grid, model, selection, drag preview, and
            // decorators on top.
            paintSelection(g);
            paintDrag(g);
            for (ViewDecorator d : getActiveDecorators()) {
                d.paint(g);
            }
            g.dispose();
        }

        private void paintGrid(Graphics2D g) {
            // The clip is in model units after the scale, and the start is rounded down to a
            // multiple of the grid size so dots line up across partial repaints: with size 10 and
            // a clip x of 37, dots start at 30.
            int size = grid.getSize();
            Rectangle clip = g.getClipBounds();
            g.setColor(Color.LIGHT_GRAY);
            for (int x = clip.x / size * size; x < clip.x + clip.width; x += size) {
                for (int y = clip.y / size * size; y < clip.y + clip.height; y += size) {
                    g.fillRect(x, y, 1, 1);
                }
            }
        }

        private void paintSelection(Graphics2D g) {
            g.setColor(SELECTION);
            // Stroke widths are divided by the zoom so they stay 2 and 1 screen pixels. A selected
            // relation is traced along its path one segment at a time.
            g.setStroke(new BasicStroke((float) (2 / zoom)));
            for (MTCompleteEdge e : selection.getEdges()) {
                List<Point> path = DefaultModelingModel.getPath(e);
                for (int i = 1; i < path.size(); i++) {
                    g.drawLine(path.get(i - 1).x, path.get(i - 1).y, path.get(i).x, path.get(i).y);
                }
            }
            g.setStroke(new BasicStroke((float) (1 / zoom)));
            for (MTCompleteVertex v : selection.getVertices()) {
                // Every selected vertex gets an outline and eight white-filled handles, also when
                // editing is off, although the handles only resize when the model is editable.
                g.draw(v.getBounds());
                for (Rectangle h : handles(v.getBounds())) {
                    g.setColor(Color.WHITE);
                    g.fill(h);
                    g.setColor(SELECTION);
                    g.draw(h);
                }
            }
        }

        private void paintDrag(Graphics2D g) {
            g.setColor(SELECTION);
            // A dashed one-pixel stroke whose dash length is also divided by the zoom, so dashes
            // stay 4 screen pixels long.
            g.setStroke(new BasicStroke((float) (1 / zoom), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                    new float[] {(float) (4 / zoom)}, 0));
            switch (drag) {
            case MOVE:
                for (MTCompleteVertex v : selection.getVertices()) {
                    Rectangle b = v.getBounds();
                    // The preview uses the raw pointer offset, while the snapped offset is applied
                    // only on release, so the final position can differ slightly from the dashed
                    // outline.
                    b.translate(mousePoint.x - pressPoint.x, mousePoint.y - pressPoint.y);
                    g.draw(b);
                }
                break;
            case RESIZE:
                g.draw(resized(dragged.getBounds(), mousePoint));
                break;
            case FRAME:
                g.draw(frame());
                break;
            case RELATION:
                Rectangle b = dragged.getBounds();
                // The relation preview runs from the centre of the source vertex to the pointer.
                g.drawLine((int) b.getCenterX(), (int) b.getCenterY(), mousePoint.x, mousePoint.y);
                break;
            default:
                // With no drag in progress, placement mode shows the chosen variant at 40 percent
                // opacity where a press would place it, snapped the same way as the press.
                if (controller.getMode() == DefaultModelingController.Mode.PLACE_SYMBOL && mousePoint != null
                        && drawableRenderer != null) {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    drawableRenderer.paint(g, controller.getPlacingVariant(),
                            DefaultModelingController.symbolBounds(snap(mousePoint)));
                }
            }
        }
    }

    /** Puts the toolbar above the canvas; on the canvas the digits, with or without Shift, pick its tools. */
    void setToolbar(ModelingToolbar toolbar) {
        // This listener is added after the constructor's listener, so it sees each key after the
        // decorators and shortcuts and acts only if neither of them consumed it.
        add(toolbar, BorderLayout.NORTH);
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                KeyStroke key = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiersEx());
                if (!e.isConsumed() && toolbar.isKeySelector(key)) {
                    toolbar.selectWithKey(key);
                    e.consume();
                }
            }
        });
    }

    /** The palette icon of the variant; the renderer's icons already look as the canvas draws the variant. */
    public Icon transformSymbolIcon(SymbolVariant variant, Icon icon) {
        return icon;
    }

    private static final Logger LOG = Logger.getLogger(DefaultModelingView.class.getName());

    /** Shows the action tree as a popup menu under the heading, at the point of the canvas. */
    public void showMenu(String title, List<ModelingAction> actions, Point viewPoint) {
        decorators.forEach(ViewDecorator::stopHover);
        JPopupMenu menu = new JPopupMenu(title);
        // With an empty action list, the trailing-separator step in addActions also removes the
        // separator below this heading, leaving the heading alone.
        JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        heading.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        menu.add(heading);
        menu.addSeparator();
        addActions(menu, actions);
        menu.show(canvas, viewPoint.x, viewPoint.y);
    }

    /**
     * An untitled group is a section between separators whose entries keep their own enabled
     * state, so that those meant for reading stay usable where the section is not editable; a
     * titled one is a submenu. A toggle that is on gets a check mark.
     */
    private static void addActions(JPopupMenu menu, List<ModelingAction> actions) {
        // A group with a null name is flattened in place, a named group becomes a submenu, an
        // action whose selected value is TRUE becomes a check box item, and anything else becomes
        // a plain item. Because separate never adds a separator at the top or right after another
        // one, two untitled groups in a row get a single separator between them.
        for (ModelingAction action : actions) {
            Action swing = action.getSwingAction();
            if (action instanceof ModelingActionGroup && swing.getValue(Action.NAME) == null) {
                separate(menu);
                addActions(menu, ((ModelingActionGroup) action).getChildren());
                separate(menu);
            } else if (action instanceof ModelingActionGroup) {
                menu.add(submenu((ModelingActionGroup) action));
            } else if (Boolean.TRUE.equals(swing.getValue(Action.SELECTED_KEY))) {
                menu.add(new JCheckBoxMenuItem(swing));
            } else {
                menu.add(new JMenuItem(swing));
            }
        }
        // Removing one trailing separator is enough, because separate never adds two in a row.
        int last = menu.getComponentCount() - 1;
        if (last >= 0 && menu.getComponent(last) instanceof JSeparator) {
            menu.remove(last);
        }
    }

    private static void separate(JPopupMenu menu) {
        int count = menu.getComponentCount();
        if (count > 0 && !(menu.getComponent(count - 1) instanceof JSeparator)) {
            menu.addSeparator();
        }
    }

    /** A lazy group loads its entries off the event thread when it first opens. */
    private static JMenu submenu(ModelingActionGroup group) {
        // A plain group is filled at once, while a lazy one starts with a disabled ellipsis
        // placeholder.
        JMenu menu = new JMenu(group.getSwingAction());
        if (!(group instanceof LazyModelingActionGroup)) {
            addActions(menu.getPopupMenu(), group.getChildren());
            return menu;
        }
        JMenuItem loading = new JMenuItem("\u2026");
        loading.setEnabled(false);
        menu.add(loading);
        menu.addMenuListener(new MenuListener() {
            // Set before the work starts, so opening the menu again while loading does not load
            // twice. It stays set after a failure, which leaves the placeholder showing a dash
            // with no retry.
            private boolean loaded;

            @Override
            public void menuSelected(MenuEvent e) {
                if (!loaded) {
                    loaded = true;
                    WorkChain.start().make(group::getChildren).send((children, error) -> {
                        if (error.isPresent()) {
                            LOG.log(Level.WARNING, "A submenu could not be loaded", error.get());
                            loading.setText("\u2013");
                            return;
                        }
                        // On success, the placeholder is replaced by the entries, and the popup is
                        // packed so an open menu resizes to fit them.
                        menu.remove(loading);
                        addActions(menu.getPopupMenu(), children);
                        menu.getPopupMenu().pack();
                    });
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }
}
