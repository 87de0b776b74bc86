/*
 * Builds the editor's context menus for a chosen selection, fires their entries, and checks the
 * edits those entries make to the model. Each test creates a fresh titled model in the shared
 * in-memory store and opens it in a ModelingPage inside a visible frame. The default config here
 * turns several features off. The menu helper sets the selection on the event thread, builds the
 * menu through AbstractContextMenu.create, and flattens its actions, groups included, into an
 * ordered map from entry name to Swing action. The menu's title is the first key and maps to null.
 * Some tests dispatch real mouse and key events to the canvas instead, and undo and redo go
 * through the controller.
 */
package se.pelrabex.mt.shell.modeling.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.RepositoryConfigurationManager;
import galvovan.language.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;
import se.pelrabex.mt.renderer.PlainRendererService;
import se.pelrabex.mt.shell.modeling.impl.AlignEditor;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Layer;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.store.Symbol;
import se.pelrabex.mt.ui.dialog.UIPopup;

/** The context menus as a right-click in the editor builds them, and the editing their entries do. */
class ContextMenuTest {

    /**
     * The shared configuration supplies model, symbol and edge types by ID.
     */
    private static final RepositoryConfigurationManager CONFIG = RepositoryConfigurationManager.instance();

    /**
     * Static, so one temporary home serves every test in the class.
     */
    @TempDir
    static Path home;
    private static InMemoryStore store;
    private static PlainRendererService renderer;
    /**
     * The store's current language after registration; titles are set and read in it.
     */
    private static Language en;

    private Model model;
    private ModelingPage page;
    private DefaultModelingController controller;
    /**
     * canvas is the view's drawing component, and the tests' mouse and key events are dispatched
     * to it.
     */
    private JComponent canvas;
    /**
     * Assigned in open after the page is built, and handed out by TestShell as the shell's frame.
     */
    private JFrame frame;

    /**
     * An inner class so that it can return the test's current frame field.
     */
    private class TestShell extends DrawingBoardShell {
        TestShell() {
            super(new Services(), store.getCurrentLanguage());
        }

        /**
         * Reads the field when called, not when the shell is created, so it returns null until
         * open has assigned the frame.
         */
        public JFrame getShellFrame() { return frame; }
    }

    /** The editor config of the offline drawing board, as far as the menus read it. */
    private static class LiteConfig extends ModelingPage.DefaultConfig {
        @Override
        public boolean isBreakdownsEnabled() { return false; }
        @Override
        public boolean isParticipatesInEnabled() { return false; }
        @Override
        public boolean isShowLabelEnabled() { return false; }
        @Override
        public boolean isGridEnabled() { return false; }
        @Override
        public boolean isConstrainProportionsEnabled() { return false; }
        @Override
        public boolean isShowArrowsEnabled() { return false; }
        @Override
        public boolean isAddControlPointsEnabled() { return false; }
    }

    @BeforeAll
    static void services() {
        System.setProperty("user.home", home.toString());
        // English locale, so entry names can be compared with English strings.
        Locale.setDefault(Locale.ENGLISH);
        store = InMemoryStore.register();
        renderer = PlainRendererService.register();
        RepositoryConfigurationManager.register();
        en = (Language) store.getCurrentLanguage();
        // Initialised before any window exists: the X toolkit thread may otherwise wait on it while holding its lock.
        MouseEvent.getMouseModifiersText(0);
    }

    @BeforeEach
    void openModel() throws Exception {
        // Each test gets its own model, so vertices from earlier tests are not in it.
        model = store.createModel(CONFIG.findModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        model.setTitle(en, "Flow");
        model.save();
        // Opens with LiteConfig; the relation test reopens the same model with DefaultConfig.
        open(new LiteConfig());
    }

    private void open(ModelingPage.EditorConfig config) throws Exception {
        // Built and shown on the event thread. A second call replaces page, frame and controller
        // with new ones.
        SwingUtilities.invokeAndWait(() -> {
            page = new ModelingPage(config, new TestShell(), renderer.createModelRenderer("plain"), renderer,
                    renderer.createDrawableRenderer("plain"), new RevisionsModel(store, model, model.findRevisions()), store,
                    null, new ArrayList<>(), LanguageManager.getInstance().getLanguageBundle(), null, null, renderer);
            page.setEdgeRouters(ExtensionFramework.getServices(EdgeRouter.class));
            frame = new JFrame();
            frame.add(page.getComponent());
            frame.setBounds(0, 0, 800, 600);
            frame.setVisible(true);
        });
        // The view is the first child of the page's panel; canvas is its drawing component.
        canvas = ((DefaultModelingView) ((JPanel) page.getComponent()).getComponent(0)).getViewComponent();
        // The controller is read from the page's private field by reflection.
        Field field = ModelingPage.class.getDeclaredField("controller");
        field.setAccessible(true);
        controller = (DefaultModelingController) field.get(page);
    }

    private MTCompleteVertex vertex(String type, String title, int x, int y) {
        // The variant's type ID and variant ID are the same string, for example PROCESS and
        // PROCESS.
        Symbol symbol = store.createSymbol(CONFIG.findVariant(type, type), UUID.randomUUID().toString());
        symbol.setTitle(en, title);
        // Bounds are fixed at 100 by 50 from the given corner, so the tests can work out
        // rectangles. For example, a vertex made at 50, 50 covers 50 to 150 across and 50 to 100
        // down.
        MTCompleteVertex v = model.addSymbol(symbol, new Point(x, y));
        v.setBounds(new Rectangle(x, y, 100, 50));
        model.save();
        return v;
    }

    /** The title of the menu for the items, then its entries by name, submenus and sections opened. */
    private Map<String, Action> menu(Object... items) throws Exception {
        // A LinkedHashMap keeps menu order, so the title comes first. A later entry with a name
        // already seen replaces that action but keeps the earlier position.
        Map<String, Action> entries = new LinkedHashMap<>();
        SwingUtilities.invokeAndWait(() -> {
            // The items are split by type into vertex and edge lists; items of any other type are
            // ignored.
            page.getSelectionModel().setSelection(Stream.of(items).filter(i -> i instanceof MTCompleteVertex)
                    .map(i -> (MTCompleteVertex) i).collect(Collectors.toList()),
                    Stream.of(items).filter(i -> i instanceof MTCompleteEdge).map(i -> (MTCompleteEdge) i)
                            .collect(Collectors.toList()));
            // The menu is chosen from the selection, titled for example "Object" for one vertex,
            // "Objects" for two, and "Relation" or "Relations" for edges.
            AbstractContextMenu menu = AbstractContextMenu.create(page.getSelectionModel().getSelection());
            entries.put(menu.getTitle(), null);
            // (10, 10) is passed as the point where the menu is taken to open.
            collect(menu.createModelingActions(controller, new Point(10, 10)), entries);
        });
        return entries;
    }

    private static void collect(List<ModelingAction> actions, Map<String, Action> entries) {
        for (ModelingAction action : actions) {
            // Actions without a name are not recorded, but their children still are.
            Object name = action.getSwingAction().getValue(Action.NAME);
            if (name != null) {
                entries.put((String) name, action.getSwingAction());
            }
            // A group is recorded under its own name before its children, so "Order" precedes
            // "Move forward".
            if (action instanceof ModelingActionGroup) {
                collect(((ModelingActionGroup) action).getChildren(), entries);
            }
        }
    }

    private static boolean checked(Action action) {
        // Only an explicit TRUE counts as checked; a null or false value counts as unchecked.
        return Boolean.TRUE.equals(action.getValue(Action.SELECTED_KEY));
    }

    private static void click(Action action) throws Exception {
        // The action runs with a null event, on the event thread.
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
    }

    @Test
    void aRightClickOnTheEmptyCanvasShowsTheModelMenuWhosePasteAsCopyMakesNewSymbols() throws Exception {
        MTCompleteVertex a = vertex("PROCESS", "Order", 50, 50);
        // a has a fill colour of its own, so the test can check that the copy carries it over.
        a.setFillColor(Color.ORANGE);
        click(menu(a).get("Copy"));
        // A right-button press at 400, 400 hits empty canvas. The popup-trigger flag makes the
        // canvas show the model menu.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON3_DOWN_MASK, 400, 400, 1, true, MouseEvent.BUTTON3)));

        // The shown popup is the first element of the menu selection path.
        JPopupMenu shown = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        // The popup's first component is a label holding the menu title.
        assertEquals("Model", ((JLabel) shown.getComponent(0)).getText());
        JMenuItem pasteAsCopy = Stream.of(shown.getComponents()).filter(c -> c instanceof JMenuItem)
                .map(c -> (JMenuItem) c).filter(i -> i.getText().equals("Paste as copy")).findFirst().get();
        assertTrue(pasteAsCopy.isEnabled());
        SwingUtilities.invokeAndWait(pasteAsCopy::doClick);

        // Paste as copy appends a vertex at index 1. It has a new symbol, but the same title, the
        // same variant and the same fill as the original.
        MTCompleteVertex copy = model.getVertices().get(1);
        assertNotSame(a.getSymbol(), copy.getSymbol());
        assertEquals("Order", copy.getSymbol().getTitle());
        assertSame(a.getVariant(), copy.getVariant());
        assertEquals(Color.ORANGE, copy.getFillColor());
    }

    @Test
    void theObjectMenuFreezesHoldsOrdersAndMovesToALayer() throws Exception {
        MTCompleteVertex holder = vertex("ORGANISATION", "Sales", 0, 0);
        // The holder is widened to 300 by 200, so the held vertex at 50, 50 (100 by 50) lies
        // inside it.
        holder.setBounds(new Rectangle(0, 0, 300, 200));
        MTCompleteVertex held = vertex("RISK", "Late", 50, 50);
        Map<String, Action> menu = menu(held);
        // The full order for one vertex under LiteConfig. "Order" and "Move to layer" are group
        // names that precede their entries, and "Notes" and "Base" are the layers.
        assertEquals(List.of("Object", "Edit label...", "Relationships", "Copy", "Copy special", "Cut", "Default size",
                "Center label", "Appearance...", "Image...", "Order", "Move forward", "Move to front", "Move backward",
                "Move to back", "Freeze", "Holder", "Change symbol type...", "Move to layer", "Notes", "Base", "Remove"),
                new ArrayList<>(menu.keySet()));

        // Once frozen, the entry shows as checked, and moving the selection by 10 leaves the
        // vertex at 50, 50.
        click(menu.get("Freeze"));
        assertTrue(checked(menu(held).get("Freeze")));
        controller.move(10, 10);
        assertEquals(new Rectangle(50, 50, 100, 50), held.getBounds(), "frozen");
        click(menu(held).get("Freeze"));
        // After unfreezing, the holder is marked as Holder. Moving the selection, now the holder,
        // by 10 carries the held vertex from 50, 50 to 60, 60.
        click(menu(holder).get("Holder"));
        controller.move(10, 10);
        assertEquals(new Rectangle(60, 60, 100, 50), held.getBounds(), "moved with its holder");

        // The vertex list follows drawing order: Move to back puts held first, and Move forward
        // swaps it back behind the holder.
        click(menu(held).get("Move to back"));
        assertEquals(List.of(held, holder), model.getVertices());
        click(menu(held).get("Move forward"));
        assertEquals(List.of(holder, held), model.getVertices());
        // A layer entry moves the vertex to that layer, and then only that entry is checked.
        click(menu(held).get("Notes"));
        assertEquals("NOTES", ((Layer) held.getLayer()).getID());
        assertTrue(checked(menu(held).get("Notes")));
        assertFalse(checked(menu(held).get("Base")));
    }

    @Test
    void theRelationMenuReversesRoutesAndTurnsTheLabelAndHidesWhatTheConfigTurnsOff() throws Exception {
        MTCompleteVertex a = vertex("PROCESS", "A", 50, 50);
        MTCompleteVertex b = vertex("PROCESS", "B", 300, 50);
        MTCompleteEdge edge = model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        Map<String, Action> menu = menu(edge);
        // A single edge gives the "Relation" menu.
        assertEquals("Relation", menu.keySet().iterator().next());
        // These two entries are missing because LiteConfig turns them off.
        assertNull(menu.get("Show arrows"));
        assertNull(menu.get("Add control point"));

        // Reversing swaps the ends, so b becomes the source.
        click(menu.get("Reverse direction"));
        assertSame(b, edge.getFrom());
        // Center-center switches the edge to the centre router, and the entry then shows as
        // checked.
        click(menu(edge).get("Center-center"));
        assertEquals("net.steamingbeans.ccedgerouter.router", edge.getEdgeRouter().getID());
        assertTrue(checked(menu(edge).get("Center-center")));
        click(menu(edge).get("Turn the label with the relation"));
        assertTrue(edge.isLabelAlongLine());

        // Edit label at the relation: a field at the point; Enter keeps the text, undo takes it back.
        DefaultModelingView view = (DefaultModelingView) ((JPanel) page.getComponent()).getComponent(0);
        // 225, 75 is midway between a's centre at 100, 75 and b's at 350, 75, so the point lies on
        // the edge and not on either vertex.
        SwingUtilities.invokeAndWait(() -> controller.editLabel(view.getViewPoint(new Point(225, 75))));
        SwingUtilities.invokeAndWait(() -> {
            // The field sits in the first showing UIPopup; postActionEvent acts as Enter.
            UIPopup popup = (UIPopup) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof UIPopup && w.isShowing()).findFirst().get();
            JTextField field = (JTextField) popup.getContentPane().getComponent(0);
            field.setText("Orders");
            field.postActionEvent();
        });
        assertEquals("Orders", edge.getTitle(en));
        // Undo restores the empty title.
        SwingUtilities.invokeAndWait(controller::undo);
        assertEquals("", edge.getTitle(en));

        // The default config shows the "Show arrows" entry that LiteConfig hid.
        open(new ModelingPage.DefaultConfig());
        assertTrue(menu(edge).containsKey("Show arrows"));

        // With two routers of which neither is the centre one, the toggle has nothing to switch to.
        List<EdgeRouter> routers = new ArrayList<>(ExtensionFramework.getServices(EdgeRouter.class));
        routers.removeIf(r -> r.getID().equals(edge.getEdgeRouter().getID()));
        // A stand-alone router that joins the two top-left corners with a straight line.
        routers.add(new EdgeRouter() {
            public String getID() {
                return "other.router";
            }

            public String getName(Locale locale) {
                return "Other";
            }

            public List<Point> route(Rectangle from, Rectangle to) {
                return List.of(from.getLocation(), to.getLocation());
            }
        });
        SwingUtilities.invokeAndWait(() -> page.setEdgeRouters(routers));
        assertFalse(menu(edge).get("Center-center").isEnabled());
    }

    @Test
    void theObjectsMenuAlignsAndFillsTheSecondSymbolWithTheFirstsColour() throws Exception {
        MTCompleteVertex a = vertex("PROCESS", "A", 50, 50);
        MTCompleteVertex b = vertex("TARGET", "B", 300, 120);
        // The TEXT vertex is used for the case where Fill cannot apply.
        MTCompleteVertex text = vertex("TEXT", "Note", 100, 300);
        Map<String, Action> menu = menu(a, b);
        assertEquals("Objects", menu.keySet().iterator().next());
        // The first selected vertex is the colour source; while it has no fill of its own, Fill is
        // disabled.
        assertFalse(menu.get("Fill").isEnabled(), "the first has no colour of its own");

        a.setFillColor(Color.PINK);
        assertFalse(menu(a, text).get("Fill").isEnabled(), "a text has no fill");
        // Fill copies a's pink onto b.
        click(menu(a, b).get("Fill"));
        assertEquals(Color.PINK, b.getFillColor());

        // Align opens the align editor, and controller.align then applies each alignment. TOP
        // moves b's top to a's at 50. RIGHT moves a so its right edge matches b's at 400, so a's x
        // becomes 300.
        click(menu(a, b).get("Align"));
        controller.align(AlignEditor.Alignment.TOP);
        assertEquals(50, b.getBounds().y);
        controller.align(AlignEditor.Alignment.RIGHT);
        assertEquals(new Rectangle(300, 50, 100, 50), a.getBounds());

        // Two edges in opposite directions give the "Relations" menu with five entries.
        MTCompleteEdge ab = model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        MTCompleteEdge ba = model.addEdge(CONFIG.findEdgeType("FLOW"), b, a);
        menu = menu(ab, ba);
        assertEquals(List.of("Relations", "Change relation type...", "Reverse direction",
                "Turn the label with the relation", "Remove"), new ArrayList<>(menu.keySet()));
    }

    @Test
    void aToggleIsCheckedOnlyWhenAllHaveItAndThenClearsAllElseSetsAll() throws Exception {
        MTCompleteVertex a = vertex("PROCESS", "A", 50, 50);
        MTCompleteVertex b = vertex("PROCESS", "B", 300, 50);
        // Only a is frozen, so the toggle is unchecked. Clicking it freezes both, clicking again
        // clears both, and each click is a separate undo step.
        a.setFrozen(true);
        Action freeze = menu(a, b).get("Freeze");
        assertFalse(checked(freeze));

        click(freeze);
        assertTrue(a.isFrozen() && b.isFrozen());
        assertTrue(checked(menu(a, b).get("Freeze")));
        click(menu(a, b).get("Freeze"));
        assertFalse(a.isFrozen() || b.isFrozen());
        controller.undo();
        assertTrue(a.isFrozen() && b.isFrozen());
        controller.undo();
        assertTrue(a.isFrozen() && !b.isFrozen());
    }

    @Test
    void aChangeOfTypeIsUndoneAndRedoneInEveryModelOfTheSymbol() throws Exception {
        MTCompleteVertex a = vertex("PROCESS", "A", 50, 50);
        MTCompleteVertex b = vertex("PROCESS", "B", 300, 50);
        MTCompleteEdge edge = model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        // The second model shares a's symbol, so the type change must reach that vertex as well.
        Model other = store.createModel(CONFIG.findModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        MTCompleteVertex elsewhere = other.addSymbol(a.getSymbol(), new Point(0, 0));
        SymbolVariant process = a.getVariant();
        SymbolVariant risk = CONFIG.findVariant("RISK", "RISK");
        // Called here only to select a, so that switchSymbolType acts on it.
        menu(a);
        controller.switchSymbolType(risk);
        assertSame(risk, elsewhere.getVariant());
        // Selects the edge; editEdges then changes its type to ASSOCIATION directly.
        click(menu(edge).get("Change relation type..."));
        controller.editEdges(List.of(edge), CONFIG.findEdgeType("ASSOCIATION"), false);

        // Undo runs newest first: the edge type first, then the symbol type in both models. Redo
        // applies RISK again.
        controller.undo();
        assertEquals("FLOW", edge.getType().getID());
        controller.undo();
        assertSame(process, a.getVariant());
        assertSame(process, elsewhere.getVariant());
        controller.redo();
        assertSame(risk, a.getVariant());
    }

    @Test
    void theKeysThatTheMenusAndTheToolbarShowDoWhatTheirEntriesDo() throws Exception {
        MTCompleteVertex a = vertex("PROCESS", "A", 50, 50);
        // Selects a, so the shortcuts act on it.
        menu(a);
        boolean quickDraw = controller.isQuickDrawEnabled();
        for (KeyboardShortcut shortcut : List.of(KeyboardShortcut.FREEZE, KeyboardShortcut.TOGGLE_QUICKDRAW,
                KeyboardShortcut.EDIT_LABEL)) {
            // Each shortcut's keystroke is dispatched to the canvas as a key press with the same
            // modifiers.
            KeyStroke key = shortcut.getKeyStroke();
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0,
                    key.getModifiers(), key.getKeyCode(), KeyEvent.CHAR_UNDEFINED)));
        }
        // Freeze froze a, quick draw flipped, and Edit label opened a symbol bubble.
        assertTrue(a.isFrozen());
        assertEquals(!quickDraw, controller.isQuickDrawEnabled());
        // Restores the quick-draw value that was read before the keys were pressed.
        controller.setQuickDrawEnabled(quickDraw);
        assertTrue(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SymbolBubbleEditor && w.isShowing()));
    }

    @Test
    void inAModelThatCannotBeChangedOnlyTheEntriesForReadingStayUsable() throws Exception {
        MTCompleteVertex a = vertex("PROCESS", "A", 50, 50);
        // The private state field is set to ARCHIVED by reflection, so the model cannot be
        // changed.
        Field state = Model.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(model, WorkflowState.ARCHIVED);
        Map<String, Action> menu = menu(a);
        // Entries that only read stay enabled, while the editing entries are disabled.
        assertTrue(menu.get("Relationships").isEnabled() && menu.get("Copy").isEnabled());
        assertFalse(menu.get("Cut").isEnabled() || menu.get("Freeze").isEnabled() || menu.get("Remove").isEnabled());

        // 60, 60 lies inside a's bounds (50 to 150 across, 50 to 100 down), so the real object
        // popup is shown.
        SwingUtilities.invokeAndWait(() -> controller.showContextMenu(new Point(60, 60)));
        JPopupMenu shown = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        // Keyed by item text; toMap would throw if two items shared a text.
        Map<String, Component> items = Stream.of(shown.getComponents()).filter(c -> c instanceof JMenuItem)
                .collect(Collectors.toMap(c -> ((JMenuItem) c).getText(), c -> c));
        assertTrue(items.get("Relationships").isEnabled());
        assertFalse(items.get("Remove").isEnabled());
        // In the unchangeable model, Freeze is not shown as a checkbox item.
        assertFalse(items.get("Freeze") instanceof JCheckBoxMenuItem);
    }
}
