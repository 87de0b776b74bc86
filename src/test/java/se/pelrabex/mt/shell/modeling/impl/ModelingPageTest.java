/*
 * Exercises ModelingPage as the drawing boards build it: edge routers come from the extension
 * framework and every other extension list is empty. The tests cover painting, placing symbols,
 * drawing relations, selecting, moving, resizing and deleting, the clipboard, undo and redo, zoom
 * with hit tests, change listeners and language switching, and closing a page whose model left the
 * store. Pixel checks paint the canvas into an image. state() flattens the model into a sorted
 * string, so states compare by content. Synthetic mouse and key events go straight to the canvas
 * on the event thread.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;

import galvovan.RepositoryConfigurationManager;
import galvovan.language.LanguageManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.renderer.PlainRendererService;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.store.Symbol;

/** The editor's jobs through ModelingPage as the drawing boards build it. */
class ModelingPageTest {

    private static final Language EN = new Language("en", "English", true);
    private static final Language SV = new Language("sv", "Svenska", false);
    private static final RepositoryConfigurationManager CONFIG = RepositoryConfigurationManager.instance();

    @TempDir
    static Path home;
    private static InMemoryStore store;
    private static PlainRendererService renderer;

    /**
     * The models the page asked the shell to close; the last part of the listener test reads it.
     */
    private final List<MTCompleteModel> closed = new ArrayList<>();
    private Model model;
    private ModelingPage page;
    private DefaultModelingView view;
    private DefaultModelingController controller;
    private JComponent canvas;

    /** The program's shell, as the activator makes it. */
    private class TestShell extends DrawingBoardShell {
        TestShell() {
            super(new Services(), store.getCurrentLanguage());
        }

        @Override
        public void close(MTCompleteModel model) {
            closed.add(model);
        }
    }

    @BeforeAll
    static void services() throws Exception {
        // MouseEvent's class set-up takes the toolkit lock: done here, before a shown window's
        // crossing event can wait for it while the event thread waits for the lock.
        Class.forName(MouseEvent.class.getName());
        // Set before the services register, so anything they resolve from the home directory uses
        // the temporary one.
        System.setProperty("user.home", home.toString());
        store = InMemoryStore.register();
        renderer = PlainRendererService.register();
    }

    @BeforeEach
    void openModel() throws Exception {
        // Each test starts from a store holding only the two languages, with English current.
        store.reset(store.getCurrentRepository(), List.of(EN, SV), EN);
        model = model("A1", "Flow");
        open(model);
    }

    private static Model model(String prefix, String title) {
        Model m = store.createModel(CONFIG.findModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        // Prefix and title together make the page title, as in "A1 Flow".
        m.setPrefix(prefix);
        m.setTitle(EN, title);
        m.save();
        return m;
    }

    private static MTCompleteVertex vertex(Model m, String title, int x, int y) {
        Symbol symbol = store.createSymbol(CONFIG.findVariant("PROCESS", "PROCESS"), UUID.randomUUID().toString());
        symbol.setTitle(EN, title);
        symbol.setTitle(SV, title + " sv");
        MTCompleteVertex v = m.addSymbol(symbol, new Point(x, y));
        v.setBounds(new Rectangle(x, y, 100, 50));
        m.save();
        return v;
    }

    private void open(MTCompleteModel m) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            page = new ModelingPage(new ModelingPage.DefaultConfig(), new TestShell(),
                    renderer.createModelRenderer(renderer.getDefaultFlavor()), renderer,
                    renderer.createDrawableRenderer(renderer.getDefaultFlavor()),
                    new RevisionsModel(store, m, m.findRevisions()), store, null, new ArrayList<>(),
                    LanguageManager.getInstance().getLanguageBundle(), null, null, renderer);
            // The framework's routers must be set for relations to get the default router; the
            // empty lists leave out the other extensions.
            page.setEdgeRouters(ExtensionFramework.getServices(EdgeRouter.class));
            page.setDrawableFactories(List.of());
            page.setModelingLookAndFeels(List.of());
            page.setModelingRules(List.of());
            page.setActionProviders(List.of());
            JFrame frame = new JFrame();
            frame.add(page.getComponent());
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
        view = (DefaultModelingView) ((JPanel) page.getComponent()).getComponent(0);
        canvas = view.getViewComponent();
        // The controller is private to ModelingPage and read by reflection, so tests can call its
        // edit commands directly.
        Field field = ModelingPage.class.getDeclaredField("controller");
        field.setAccessible(true);
        controller = (DefaultModelingController) field.get(page);
        // A bubble that opens before its frame takes the focus would lose it to the frame and close.
        await(() -> SwingUtilities.getWindowAncestor(canvas).isActive());
    }

    private void mouse(int id, int x, int y, int modifiers) throws Exception {
        // The button-down mask goes with presses and drags but not releases; extra modifiers such
        // as Ctrl are added to it.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, 0,
                modifiers | (id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK), x, y, 1, false,
                MouseEvent.BUTTON1)));
    }

    private void click(int x, int y, int modifiers) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, modifiers);
    }

    private void drag(int x, int y, int toX, int toY) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, 0);
        // One intermediate drag at the midpoint: from (60, 60) to (90, 100) it passes (75, 80)
        // before the end point.
        mouse(MouseEvent.MOUSE_DRAGGED, (x + toX) / 2, (y + toY) / 2, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, toX, toY, 0);
        mouse(MouseEvent.MOUSE_RELEASED, toX, toY, 0);
    }

    private void key(int code, int modifiers) throws Exception {
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
                new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    private BufferedImage paint() throws Exception {
        // An RGB image of the canvas's current size; the zoom test resizes the canvas first so the
        // scaled drawing fits.
        BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> canvas.paint(image.getGraphics()));
        return image;
    }

    /** Whether a pixel of the area has the colour; with null, whether one is dark (text). */
    private static boolean hasInk(BufferedImage image, Rectangle area, Color ink) {
        for (int x = area.x; x < area.x + area.width; x++) {
            for (int y = area.y; y < area.y + area.height; y++) {
                // The mask drops the alpha byte that getRGB returns, so colours compare by red,
                // green and blue alone.
                int rgb = image.getRGB(x, y) & 0xffffff;
                // The dark test looks only at the red channel: black with red 0 counts as text,
                // while the symbol fill, with red A9 in hex, does not.
                if (ink == null ? (rgb >> 16) < 0x60 : rgb == (ink.getRGB() & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBlank(BufferedImage image, Rectangle area) {
        // Blank means no dark pixel and every pixel pure white. Index i maps to column i % width
        // and row i / width, so with width 130 index 131 is one right of and one below the corner.
        return !hasInk(image, area, null) && area.width * area.height == java.util.stream.IntStream
                .range(0, area.width * area.height)
                .filter(i -> (image.getRGB(area.x + i % area.width, area.y + i / area.width) & 0xffffff) == 0xffffff).count();
    }

    /** The vertices and relations of the model, sorted, so that two states compare by content. */
    private String state() {
        // Each vertex is its title plus bounds and each relation is "from>to"; sorting makes the
        // string independent of list order.
        List<String> items = model.getVertices().stream().map(v -> v.getSymbol().getTitle() + v.getBounds())
                .collect(Collectors.toList());
        model.getEdges().forEach(e -> items.add(e.getFrom().getSymbol().getTitle() + ">" + e.getTo().getSymbol().getTitle()));
        items.sort(null);
        return items.toString();
    }

    @Test
    void theOpenedModelIsDrawnWithItsLabelsAndTitled() throws Exception {
        MTCompleteVertex a = vertex(model, "Order", 50, 50);
        MTCompleteVertex b = vertex(model, "Deliver", 300, 50);
        model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        // Reopens the page so that it is built after the vertices and relation exist.
        open(model);

        assertEquals("A1 Flow", page.getTitle());
        assertNotNull(page.getIcon(24));
        BufferedImage image = paint();
        Color fill = new Color(0xA9C8EC);
        // The fill colour near the top left of Order, dark label text across its middle, ink
        // between the two symbols where the relation runs, and white well below them.
        assertTrue(hasInk(image, new Rectangle(55, 52, 10, 10), fill));
        assertTrue(hasInk(image, new Rectangle(70, 65, 60, 20), null), "label");
        assertFalse(isBlank(image, new Rectangle(160, 70, 130, 10)), "relation");
        assertTrue(isBlank(image, new Rectangle(160, 200, 100, 100)));
    }

    @Test
    void aSymbolOfTheChosenVariantIsPlacedAtTheClickedPoint() throws Exception {
        SymbolVariant variant = CONFIG.findVariant("ACTIVITY", "ACTIVITY");
        controller.placeSymbol(variant);
        // The click ends placing mode and opens the naming bubble that Bubbles.name answers.
        click(300, 200, 0);
        Bubbles.name("Check");
        await(() -> !model.getVertices().isEmpty());

        MTCompleteVertex placed = model.getVertices().get(0);
        // The symbol is centred on the clicked point, not placed by its corner.
        assertEquals(new Point(300, 200), new Point((int) placed.getBounds().getCenterX(), (int) placed.getBounds().getCenterY()));
        assertSame(variant, placed.getVariant());
        // The Swedish title gets the same name.
        assertEquals("Check", placed.getSymbol().getTitle(SV));
        assertEquals(DefaultModelingController.Mode.SELECT, controller.getMode());
        assertEquals(List.of(placed), page.getSelectionModel().getVertices());
    }

    @Test
    void aRelationIsDrawnFromOneSymbolToAnotherWithTheDefaultRouter() throws Exception {
        MTCompleteVertex a = vertex(model, "A", 50, 50);
        MTCompleteVertex b = vertex(model, "B", 300, 200);
        controller.placeRelation();
        // From A's centre (100, 75) to B's centre (350, 225), which spans 300 to 400 and 200 to
        // 250.
        drag(100, 75, 350, 225);

        MTCompleteEdge edge = model.getEdges().get(0);
        assertSame(a, edge.getFrom());
        assertSame(b, edge.getTo());
        assertEquals("FLOW", edge.getType().getID());
        assertEquals(DefaultModelingController.DEFAULT_ROUTER, edge.getEdgeRouter().getID());
    }

    @Test
    void itemsAreSelectedByClickFrameAndCtrlClickThenMovedResizedAndDeleted() throws Exception {
        MTCompleteVertex a = vertex(model, "A", 50, 50);
        MTCompleteVertex b = vertex(model, "B", 300, 50);
        MTCompleteVertex c = vertex(model, "C", 50, 300);
        MTCompleteEdge ab = model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        Model other = model("B1", "Other");
        other.addSymbol(c.getSymbol(), new Point(0, 0));
        other.save();

        click(60, 60, 0);
        assertEquals(List.of(a), page.getSelectionModel().getVertices());
        // Ctrl adds C to the selection instead of replacing it.
        click(60, 310, InputEvent.CTRL_DOWN_MASK);
        assertEquals(List.of(a, c), page.getSelectionModel().getVertices());
        // The frame from (20, 20) to (450, 150) encloses A, B and their relation but not C at y
        // 300, and it replaces the earlier selection.
        drag(20, 20, 450, 150);
        assertEquals(List.of(a, b), page.getSelectionModel().getVertices());
        assertEquals(List.of(ab), page.getSelectionModel().getEdges());

        // Dragging selected A by (30, 40) moves B along with it.
        drag(60, 60, 90, 100);
        assertEquals(new Rectangle(80, 90, 100, 50), a.getBounds());
        assertEquals(new Rectangle(330, 90, 100, 50), b.getBounds());
        // Selects C alone. The drag then starts at its lower right corner (150, 350) and moves it
        // by (20, 30), so it grows from 100 by 50 to 120 by 80.
        click(60, 310, 0);
        drag(150, 350, 170, 380);
        assertEquals(new Rectangle(50, 300, 120, 80), c.getBounds());

        // Deletes C; its symbol is also in Other, so the store keeps it.
        key(KeyEvent.VK_DELETE, 0);
        // A now spans 80 to 180 and 90 to 140, so (100, 110) selects it. Its symbol is in no other
        // model and leaves the store with it, together with the relation.
        click(100, 110, 0);
        key(KeyEvent.VK_DELETE, 0);
        assertEquals(List.of(b), model.getVertices());
        assertTrue(model.getEdges().isEmpty());
        assertSame(c.getSymbol(), store.findSymbol(c.getSymbolID()), "still in the other model");
        assertNull(store.findSymbol(a.getSymbolID()));
        // Ctrl+Z takes back the last delete and returns both A's symbol and the relation.
        key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        assertSame(a.getSymbol(), store.findSymbol(a.getSymbolID()));
        assertEquals(List.of(ab), model.getEdges());
    }

    @Test
    void copyCutAndPasteWithinAModelAndIntoAnotherWithAnImageForOtherPrograms() throws Exception {
        MTCompleteVertex a = vertex(model, "A", 50, 50);
        MTCompleteVertex b = vertex(model, "B", 300, 50);
        model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        drag(20, 20, 450, 150);
        key(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);

        DataFlavor png = new DataFlavor("image/png", "PNG");
        // Copying also puts a PNG on the system clipboard for other programs.
        try (InputStream in = (InputStream) Toolkit.getDefaultToolkit().getSystemClipboard().getData(png)) {
            BufferedImage image = ImageIO.read(in);
            // The selection spans x 50 to 400 and y 50 to 100, and the image adds a 20 pixel
            // margin on each side: 350 + 40 by 50 + 40.
            assertEquals(350 + 40, image.getWidth());
            assertEquals(50 + 40, image.getHeight());
        }
        key(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        // Pasting into the same model adds two vertices that share the original symbols, offset by
        // 20 from A's (50, 50) to (70, 70), together with a copy of the relation; the pasted items
        // become the selection.
        assertEquals(4, model.getVertices().size());
        MTCompleteVertex pasted = model.getVertices().get(2);
        assertSame(a.getSymbol(), pasted.getSymbol());
        assertEquals(new Rectangle(70, 70, 100, 50), pasted.getBounds());
        assertEquals(2, model.getEdges().size());
        assertEquals(page.getSelectionModel().getVertices(), model.getVertices().subList(2, 4));

        // Cut removes the selected pasted copies and leaves A and B.
        key(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
        assertEquals(List.of(a, b), model.getVertices());
        Model other = model("B1", "Other");
        open(other);
        // The clipboard survives opening another page, and the paste lands at the same offset with
        // its relation.
        key(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        assertEquals(List.of(a.getSymbol(), b.getSymbol()),
                other.getVertices().stream().map(MTCompleteVertex::getSymbol).collect(Collectors.toList()));
        assertEquals(new Rectangle(70, 70, 100, 50), other.getVertices().get(0).getBounds());
        assertEquals(1, other.getEdges().size());
    }

    @Test
    void eachChangeIsUndoneAndRedone() throws Exception {
        // One state is recorded per step, and the distinctness check below shows that each step
        // changed the model.
        List<String> states = new ArrayList<>(List.of(state()));
        controller.placeSymbol(CONFIG.findVariant("PROCESS", "PROCESS"));
        click(100, 100, 0);
        Bubbles.name("Process");
        await(() -> model.getVertices().size() == 1);
        states.add(state());
        controller.placeSymbol(CONFIG.findVariant("TARGET", "TARGET"));
        click(400, 100, 0);
        Bubbles.name("Target");
        await(() -> model.getVertices().size() == 2);
        states.add(state());
        controller.placeRelation();
        drag(100, 100, 400, 100);
        states.add(state());
        // Selects the target and then drags it from (400, 100) down to (400, 300).
        click(400, 100, 0);
        drag(400, 100, 400, 300);
        states.add(state());
        // A further drag from near the moved target; it only has to change the model into a new
        // state.
        drag(460, 300, 500, 330);
        states.add(state());
        key(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        key(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        states.add(state());
        click(100, 100, 0);
        key(KeyEvent.VK_DELETE, 0);
        states.add(state());
        assertEquals(states.size(), states.stream().distinct().count(), states.toString());

        // Undo walks back through every recorded state to the first, where nothing is left to
        // undo, and redo then walks forward to the last.
        for (int i = states.size() - 2; i >= 0; i--) {
            key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
            assertEquals(states.get(i), state());
        }
        assertFalse(controller.canUndo());
        for (int i = 1; i < states.size(); i++) {
            key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
            assertEquals(states.get(i), state());
        }
        assertFalse(controller.canRedo());
    }

    @Test
    void zoomScalesTheDrawingAndTheHitTests() throws Exception {
        MTCompleteVertex a = vertex(model, "A", 50, 50);
        MTCompleteVertex b = vertex(model, "B", 300, 50);
        MTCompleteEdge ab = model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        Color fill = new Color(0xA9C8EC);
        SwingUtilities.invokeAndWait(() -> view.setZoom(2));
        // Zooming changes the preferred size, but nothing lays the canvas out again, so it is
        // resized by hand.
        SwingUtilities.invokeAndWait(() -> canvas.setSize(canvas.getPreferredSize()));

        // B's right edge at 400 plus a margin of 20, doubled.
        assertEquals(2 * (400 + 20), canvas.getPreferredSize().width);
        assertTrue(hasInk(paint(), new Rectangle(110, 105, 10, 10), fill));
        // At zoom 2, view (110, 105) is model (55, 52.5), inside A, while (95, 95) is (47.5,
        // 47.5), outside it. Along the relation, model y 76.5 still hits and 79.5 misses.
        assertSame(a, view.getItemAt(new Point(110, 105)));
        assertNull(view.getItemAt(new Point(95, 95)));
        assertSame(ab, view.getItemAt(new Point(400, 153)));
        assertNull(view.getItemAt(new Point(400, 159)));
        // (250, 150) is model (125, 75), inside A.
        click(250, 150, 0);
        assertEquals(List.of(a), page.getSelectionModel().getVertices());

        SwingUtilities.invokeAndWait(() -> view.setZoom(0.5));
        // At zoom 0.5, (151, 26) is model (302, 52), inside B, and model (300, 50) maps back to
        // view (150, 25). View (110, 105) is now model (220, 210), where nothing is drawn.
        assertSame(b, view.getItemAt(new Point(151, 26)));
        assertEquals(new Point(150, 25), view.getViewPoint(new Point(300, 50)));
        assertFalse(hasInk(paint(), new Rectangle(110, 105, 10, 10), fill));
    }

    @Test
    void changesReachThePageListenersAndALanguageSwitchRedrawsTheLabels() throws Exception {
        MTCompleteVertex a = vertex(model, "A", 50, 50);
        List<Object> changes = new ArrayList<>();
        page.addChangeListener(e -> changes.add(e.getSource()));
        List<MTLanguage> painted = new ArrayList<>();
        ModelRenderer plain = renderer.createModelRenderer(renderer.getDefaultFlavor());
        // Wraps the plain renderer to record the language of each paint.
        page.setRenderer((g, vertices, edges, language) -> {
            painted.add(language);
            plain.paint(g, vertices, edges, language);
        });

        click(60, 60, 0);
        drag(60, 60, 80, 60);
        // The click only selects; the drag moves A and sends the one change event, whose source is
        // the page.
        assertEquals(List.of(page), changes);
        store.setCurrentLanguage(SV);
        paint();
        // The next paint after the switch uses Swedish, and the symbol's plain title follows the
        // current language.
        assertEquals(SV, painted.get(painted.size() - 1));
        assertEquals(1, changes.size(), "a language switch does not edit the model");
        assertEquals("A sv", a.getSymbol().getTitle());

        // A reset with only English drops the model from the store, so reloading asks the shell to
        // close its page.
        store.reset(store.getCurrentRepository(), List.of(EN), EN);
        page.reload();
        assertEquals(List.of(model), closed, "a model gone from the store closes its page");
    }

    @Test
    void undoingAMoveRestoresTheSymbolAndItsLabels() throws Exception {
        MTCompleteVertex a = vertex(model, "A", 50, 50);
        // Only Swedish gets its own label bounds; the English label follows the symbol's bounds,
        // as the checks after undo and redo show.
        a.setLabelBounds(SV, new Rectangle(40, 110, 120, 20));
        SwingUtilities.invokeAndWait(() -> page.getSelectionModel().select(a));
        // Moving by (10, 20) shifts the Swedish label from (40, 110) to (50, 130) along with the
        // symbol.
        controller.move(10, 20);

        assertEquals(new Rectangle(60, 70, 100, 50), a.getBounds());
        assertEquals(new Rectangle(50, 130, 120, 20), a.getLabelBounds(SV));
        controller.undo();
        assertEquals(new Rectangle(50, 50, 100, 50), a.getBounds());
        assertEquals(new Rectangle(40, 110, 120, 20), a.getLabelBounds(SV));
        assertEquals(new Rectangle(50, 50, 100, 50), a.getLabelBounds(EN));
        controller.redo();
        assertEquals(new Rectangle(60, 70, 100, 50), a.getLabelBounds(EN));
    }

    @Test
    void aRelationIsPastedOnlyWithBothItsEnds() throws Exception {
        MTCompleteVertex a = vertex(model, "A", 50, 50);
        MTCompleteVertex b = vertex(model, "B", 300, 50);
        MTCompleteVertex c = vertex(model, "C", 50, 300);
        model.addEdge(CONFIG.findEdgeType("FLOW"), a, b);
        model.addEdge(CONFIG.findEdgeType("ASSOCIATION"), b, c);
        // A and B are selected along with both relations; C is not selected, so the relation from
        // B to C loses an end.
        SwingUtilities.invokeAndWait(() -> page.getSelectionModel().setSelection(List.of(a, b), model.getEdges()));
        controller.copy();
        Model other = model("B1", "Other");
        open(other);
        controller.paste();

        assertEquals(2, other.getVertices().size());
        MTCompleteEdge pasted = other.getEdges().get(0);
        assertEquals(1, other.getEdges().size());
        assertEquals("FLOW", pasted.getType().getID());
        assertSame(other.getVertices().get(0), pasted.getFrom());
        assertSame(other.getVertices().get(1), pasted.getTo());
        // The pasted relation joins the new vertices, not the originals.
        assertNotEquals(a, pasted.getFrom());

        // An image copied for other programs is nothing to paste here.
        controller.copySpecial();
        assertFalse(controller.canPaste());
    }
}
