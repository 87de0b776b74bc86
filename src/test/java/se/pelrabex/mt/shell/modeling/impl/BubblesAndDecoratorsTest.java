/*
 * Drives a real ModelingPage in a frame, on an in-memory store with English and Swedish, English
 * current. Synthetic mouse and key events and the Bubbles helpers check naming new symbols,
 * picking existing ones from the completion list, the taken-name dialog, renaming labels per
 * language with undo, and the hover bar and quick-draw decorators and switching them off. Services
 * register once per class under a temporary home. Each test clears the deactivated decorators,
 * resets the store and opens a fresh "Flow" model. The controller is read from the page's private
 * field, and the view is the first child of the page's component.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;
import static se.pelrabex.mt.shell.modeling.impl.Bubbles.bubble;
import static se.pelrabex.mt.shell.modeling.impl.Bubbles.key;
import static se.pelrabex.mt.shell.modeling.impl.Bubbles.name;
import static se.pelrabex.mt.shell.modeling.impl.Bubbles.press;
import static se.pelrabex.mt.shell.modeling.impl.Bubbles.type;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationManager;
import galvovan.language.LanguageManager;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.renderer.PlainRendererService;
import se.pelrabex.mt.gui.bubble.SearchMatch;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;
import se.pelrabex.mt.shell.modeling.impl.decorators.DecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.decorators.ModelingViewSettings;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.store.Symbol;

/** Naming and renaming symbols in their bubbles, the hover bar and quick draw, in a ModelingPage. */
class BubblesAndDecoratorsTest {

    private static final Language EN = new Language("en", "English", true);
    private static final Language SV = new Language("sv", "Svenska", false);
    private static final RepositoryConfigurationManager CONFIG = RepositoryConfigurationManager.instance();
    private static final ResourceBundle BUNDLE = LanguageManager.getInstance().getLanguageBundle();

    /**
     * Static, so one directory serves the whole class, as the services register only once.
     */
    @TempDir
    static Path home;
    private static InMemoryStore store;
    private static PlainRendererService renderer;

    /**
     * The models the page asked the shell to open; the hover bar test reads it.
     */
    private final List<MTModelHeader> opened = new ArrayList<>();
    private Model model;
    private DefaultModelingController controller;
    private DefaultModelingView view;
    private JComponent canvas;

    /**
     * An inner class, so open can record into this test's list instead of opening a page.
     */
    private class TestShell extends DrawingBoardShell {
        TestShell() {
            super(new Services(), store.getCurrentLanguage());
        }

        public void open(MTModelHeader model) {
            opened.add(model);
        }
    }

    @BeforeAll
    static void services() {
        // Set before the services register, so anything they resolve from the home directory uses
        // the temporary one.
        System.setProperty("user.home", home.toString());
        store = InMemoryStore.register();
        renderer = PlainRendererService.register();
    }

    @BeforeEach
    void openModel() throws Exception {
        // Clears the decorators the last test switches off for every page; otherwise the hover bar
        // and quick draw would stay off in later tests.
        ApplicationProperties.setProperty(DecoratorFilter.DEACTIVATED_DECORATORS, null);
        // Both languages exist and English is current, so a rename should touch only the English
        // title.
        store.reset(store.getCurrentRepository(), List.of(EN, SV), EN);
        model = model("Flow");
        open(model);
    }

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
    }

    private static Model model(String title) {
        // A random identifier makes each model distinct, even two with the same title.
        Model m = store.createModel(CONFIG.findModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        m.setTitle(EN, title);
        m.save();
        return m;
    }

    private static MTCompleteVertex vertex(Model m, String type, String title, int x, int y) {
        Symbol symbol = store.createSymbol(CONFIG.findVariant(type, type), UUID.randomUUID().toString());
        symbol.setTitle(EN, title);
        // The Swedish title differs by " sv", so the tests can tell which language a change
        // reached.
        symbol.setTitle(SV, title + " sv");
        MTCompleteVertex v = m.addSymbol(symbol, new Point(x, y));
        // Fixed 100 by 50 bounds: a symbol at (50, 50) spans x 50 to 150 and y 50 to 100, which
        // the clicks below rely on.
        v.setBounds(new Rectangle(x, y, 100, 50));
        m.save();
        return v;
    }

    private void open(MTCompleteModel m) throws Exception {
        // A one-element array, so the lambda run on the event thread can hand the page back.
        ModelingPage[] page = new ModelingPage[1];
        SwingUtilities.invokeAndWait(() -> {
            page[0] = new ModelingPage(new ModelingPage.DefaultConfig(), new TestShell(),
                    renderer.createModelRenderer(renderer.getDefaultFlavor()), renderer,
                    renderer.createDrawableRenderer(renderer.getDefaultFlavor()),
                    new RevisionsModel(store, m, m.findRevisions()), store, null, new ArrayList<>(),
                    BUNDLE, null, null, renderer);
            JFrame frame = new JFrame();
            frame.add(page[0].getComponent());
            frame.setBounds(0, 0, 800, 600);
            frame.setVisible(true);
        });
        Field field = ModelingPage.class.getDeclaredField("controller");
        field.setAccessible(true);
        // The controller is private to ModelingPage and read by reflection, so the tests can call
        // placeSymbol, editLabel and undo directly.
        controller = (DefaultModelingController) field.get(page[0]);
        view = (DefaultModelingView) ((JPanel) page[0].getComponent()).getComponent(0);
        canvas = view.getViewComponent();
        // A bubble that opens before its frame takes the focus would lose it to the frame and close.
        await(() -> SwingUtilities.getWindowAncestor(canvas).isActive());
    }

    private void mouse(int id, int x, int y) throws Exception {
        // Only a press carries the button-down mask; moves and releases go with no modifiers. Each
        // is dispatched straight to the canvas and has run when this returns.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, 0,
                id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    private void placeAt(String type, int x, int y) throws Exception {
        // Puts the controller in placing mode for the variant; the press and release then place
        // the symbol at the point and open the naming bubble.
        SwingUtilities.invokeAndWait(() -> controller.placeSymbol(CONFIG.findVariant(type, type)));
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
    }

    private void editLabel(int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> controller.editLabel(new Point(x, y)));
    }

    private List<String> titles() {
        return model.getVertices().stream().map(v -> v.getSymbol().getTitle(EN)).collect(Collectors.toList());
    }

    /** The titles in the completion list once it shows them. */
    private static List<String> rows() {
        for (Window w : Window.getWindows()) {
            // The completion list is a JTable inside a showing JWindow. A table counts only once
            // its first cell is filled, since the rows arrive after the typing.
            JTable table = w instanceof JWindow && w.isShowing() ? Bubbles.find(w, JTable.class, null) : null;
            if (table != null && table.getRowCount() > 0 && table.getValueAt(0, 0) != null) {
                return IntStream.range(0, table.getRowCount())
                        .mapToObj(i -> ((SearchMatch) table.getValueAt(i, 0)).getTitle()).collect(Collectors.toList());
            }
        }
        return List.of();
    }

    private boolean hovering(int decorator, MTCompleteVertex v) {
        // Index 0 of the view's decorators is the hover bar and index 1 the quick-draw handles, as
        // the tests below use them.
        return view.getViewDecorators().get(decorator).isHovering(v);
    }

    @Test
    void aPlacedSymbolIsNamedOrPickedFromTheListOrCancelledAndATextGetsItsDescription() throws Exception {
        Model other = model("Sales");
        MTCompleteVertex ordering = vertex(other, "PROCESS", "Ordering", 0, 0);
        vertex(other, "TARGET", "Order target", 0, 100);
        placeAt("PROCESS", 300, 200);
        // The bubble's top is at the clicked height on screen, where its arrow meets the new
        // symbol.
        assertEquals(canvas.getLocationOnScreen().y + 200, bubble().getY(), "the arrow points at the symbol");
        name("Order");
        await(() -> model.getVertices().size() == 1);
        Symbol order = (Symbol) model.getVertices().get(0).getSymbol();
        // A new name goes into both languages.
        assertEquals(List.of("Order", "Order"), List.of(order.getTitle(EN), order.getTitle(SV)));

        placeAt("PROCESS", 500, 200);
        type("ord");
        // "ord" lists the process in this model and the one in Sales. The "Order target" symbol
        // also contains the text, but it is of another type and is not listed.
        await(() -> rows().size() == 2);
        assertEquals(List.of("Order", "Ordering"), rows());
        key(KeyEvent.VK_DOWN);
        // Two presses of Down move to the second row, Ordering, which Enter then picks.
        key(KeyEvent.VK_DOWN);
        key(KeyEvent.VK_ENTER);
        await(() -> model.getVertices().size() == 2);
        // Picking a row reuses the existing symbol object from the other model instead of making a
        // new one.
        assertSame(ordering.getSymbol(), model.getVertices().get(1).getSymbol());

        placeAt("PROCESS", 500, 400);
        type("Lost");
        // Escape drops the symbol being placed, so only three vertices follow.
        key(KeyEvent.VK_ESCAPE);
        placeAt("TEXT", 300, 400);
        name("Note");
        await(() -> model.getVertices().size() == 3);
        assertEquals(List.of("Order", "Ordering", "Note"), titles());
        // A text symbol's first attribute holds its name wrapped as HTML in a centred paragraph.
        assertEquals("<html><body><center>\n<p>Note</p>\n</center></body></html>",
                model.getVertices().get(2).getSymbol().getAttributes(a -> true).iterator().next().getData());
    }

    @Test
    void aTakenNameOffersTheExistingSymbolTheNewOneOrCancel() throws Exception {
        MTCompleteVertex order = vertex(model, "PROCESS", "Order", 50, 50);
        vertex(model, "TARGET", "Goal", 50, 200);
        placeAt("PROCESS", 300, 100);
        // The name is taken by a process in this model, so a dialog asks which symbol to use.
        name("Order");
        press(BUNDLE.getString("DuplicateWarningDialog.useExisting"));
        await(() -> model.getVertices().size() == 3);
        // "Use existing" places a vertex for the symbol that already has the name.
        assertSame(order.getSymbol(), model.getVertices().get(2).getSymbol());

        placeAt("PROCESS", 500, 100);
        name("Order");
        press(BUNDLE.getString("DuplicateWarningDialog.keepNew"));
        await(() -> model.getVertices().size() == 4);
        assertNotSame(order.getSymbol(), model.getVertices().get(3).getSymbol());
        placeAt("PROCESS", 500, 300);
        name("Order");
        // Cancel adds nothing, which the count of five below confirms.
        press(BUNDLE.getString("DuplicateWarningDialog.cancel"));
        placeAt("PROCESS", 300, 300);
        // "Goal" is taken only by a target, so a process may have it without a dialog.
        name("Goal");
        await(() -> model.getVertices().size() == 5);
        assertEquals(List.of("Order", "Goal", "Order", "Order", "Goal"), titles(), "another type's name is free");
    }

    @Test
    void aLabelIsRenamedForItsLanguageWithItsFontAndTheRenameIsUndone() throws Exception {
        MTCompleteVertex order = vertex(model, "PROCESS", "Order", 50, 50);
        editLabel(60, 60);
        assertEquals("Order", Bubbles.field().getText());
        SymbolBubbleEditor<?> bubble = bubble();
        // Shows the text settings so that the bold button "B" is there to press.
        SwingUtilities.invokeAndWait(() -> bubble.setShowTextSettings(true));
        press("B");
        name("Take order");
        await(() -> order.getSymbol().getTitle(EN).equals("Take order"));
        // Only the current language's title changes, and English is then marked as translated.
        assertEquals("Order sv", order.getSymbol().getTitle(SV), "a translation of the current language only");
        assertTrue(order.getSymbol().isTranslated(EN));
        assertEquals(Font.BOLD, order.getLabelFont().getStyle());

        editLabel(60, 60);
        type("Taken");
        // The toggle with empty text is the one that, clicked before Enter, sends the new name to
        // the Swedish title and leaves English untranslated.
        JToggleButton translated = Bubbles.find(bubble(), JToggleButton.class, "");
        SwingUtilities.invokeAndWait(translated::doClick);
        key(KeyEvent.VK_ENTER);
        await(() -> order.getSymbol().getTitle(SV).equals("Taken"));
        assertFalse(order.getSymbol().isTranslated(EN));
        // The first undo restores both titles from before the second rename; the second undo takes
        // back the bold font set with the first rename.
        controller.undo();
        assertEquals(List.of("Take order", "Order sv"), List.of(order.getSymbol().getTitle(EN), order.getSymbol().getTitle(SV)));
        controller.undo();
        assertEquals(Font.PLAIN, order.getLabelFont().getStyle());
    }

    @Test
    void renamingToATakenNameSwapsTheSymbolAndASharedSymbolAsksFirst() throws Exception {
        MTCompleteVertex order = vertex(model, "PROCESS", "Order", 50, 50);
        MTCompleteVertex deliver = vertex(model, "PROCESS", "Deliver", 300, 50);
        model.addEdge(CONFIG.findEdgeType("FLOW"), order, deliver);
        Model sales = model("Sales");
        // Deliver's symbol also appears in Sales, so renaming it asks first; cancel leaves the
        // name, and OK renames it for both models.
        sales.addSymbol(deliver.getSymbol(), new Point(0, 0));
        sales.save();
        editLabel(310, 60);
        name("Ship");
        press(UIManager.getString("OptionPane.cancelButtonText"));
        editLabel(310, 60);
        name("Ship");
        press(UIManager.getString("OptionPane.okButtonText"));
        await(() -> titles().equals(List.of("Order", "Ship")));

        editLabel(310, 60);
        name("Order");
        // A taken name with "use existing" swaps the vertex's symbol for Order's. The vertex keeps
        // Deliver's bounds and stays the end of the relation.
        press(BUNDLE.getString("DuplicateWarningDialog.useExisting"));
        await(() -> titles().equals(List.of("Order", "Order")));
        MTCompleteVertex swapped = model.getVertices().get(1);
        assertSame(order.getSymbol(), swapped.getSymbol());
        assertEquals(deliver.getBounds(), swapped.getBounds());
        assertSame(swapped, model.getEdges().get(0).getTo());
    }

    @Test
    void theHoverBarShowsUnderASymbolAndOpensItsBreakdown() throws Exception {
        MTCompleteVertex order = vertex(model, "PROCESS", "Order", 50, 50);
        Model detail = model("Order in detail");
        // Makes "Order in detail" the breakdown of the symbol, which the hover bar offers to open.
        store.createBreakdown(detail, order.getSymbol());
        // Hovering the symbol shows the bar, and moving away to (300, 300) hides it.
        mouse(MouseEvent.MOUSE_MOVED, 60, 60);
        assertTrue(hovering(0, order));
        mouse(MouseEvent.MOUSE_MOVED, 300, 300);
        assertFalse(hovering(0, order));

        mouse(MouseEvent.MOUSE_MOVED, 60, 60);
        // (100, 115) lies 15 pixels below the symbol's bottom edge at 100, under its middle;
        // pressing there opens the breakdown through the shell.
        mouse(MouseEvent.MOUSE_PRESSED, 100, 115);
        await(() -> opened.size() == 1);
        assertSame(detail, opened.get(0));
    }

    @Test
    void quickDrawPlacesARelatedSymbolOfTheSameVariantBesideAndNamesIt() throws Exception {
        MTCompleteVertex order = vertex(model, "PROCESS", "Order", 50, 50);
        mouse(MouseEvent.MOUSE_MOVED, 60, 60);
        assertTrue(hovering(1, order));
        // (161, 75) is just right of the symbol's right edge at 150, at its middle height, where
        // the quick-draw handle sits.
        mouse(MouseEvent.MOUSE_MOVED, 161, 75);
        mouse(MouseEvent.MOUSE_PRESSED, 161, 75);
        name("Check stock");
        await(() -> model.getVertices().size() == 2);
        MTCompleteVertex placed = model.getVertices().get(1);
        // The new symbol keeps the size and top of Order, with its left edge at 210, 60 pixels
        // right of Order's right edge at 150.
        assertEquals(new Rectangle(210, 50, 100, 50), placed.getBounds());
        assertSame(order.getVariant(), placed.getVariant());
        // Quick draw also adds a relation from the hovered symbol to the new one.
        assertSame(order, model.getEdges().get(0).getFrom());
        assertSame(placed, model.getEdges().get(0).getTo());
    }

    @Test
    void aRemovedSymbolTakesItsQuickDrawHandlesAlong() throws Exception {
        MTCompleteVertex order = vertex(model, "PROCESS", "Order", 50, 50);
        mouse(MouseEvent.MOUSE_MOVED, 60, 60);
        // The press and release select the symbol, so the Delete key below removes it.
        mouse(MouseEvent.MOUSE_PRESSED, 60, 60);
        mouse(MouseEvent.MOUSE_RELEASED, 60, 60);
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
                new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
        assertTrue(model.getVertices().isEmpty());
        assertFalse(hovering(1, order));
        mouse(MouseEvent.MOUSE_MOVED, 161, 75);
        // Where the handle was, at (161, 75), nothing is hovered any more.
        assertFalse(hovering(1, order), "no handle is left where the symbol was");
    }

    @Test
    void theViewSettingsSwitchBothOffForEveryPage() throws Exception {
        MTCompleteVertex order = vertex(model, "PROCESS", "Order", 50, 50);
        store.createBreakdown(model("Detail"), order.getSymbol());
        SwingUtilities.invokeAndWait(() -> {
            // The settings pane works on this page's controller, view and decorator filter; each
            // decorator's check box is clicked once, switching it off.
            ModelingViewSettings settings = new ModelingViewSettings(controller, new TestShell().getSnapManager(),
                    view, controller.getDecoratorFilter());
            for (ViewDecorator d : view.getViewDecorators()) {
                Bubbles.find(settings.getContentPane(), JCheckBox.class, d.getName()).doClick();
            }
        });
        // A new page on the same model must read the same setting, so both stay off there too.
        open(model);
        mouse(MouseEvent.MOUSE_MOVED, 60, 60);
        mouse(MouseEvent.MOUSE_PRESSED, 161, 75);
        assertFalse(hovering(0, order) || hovering(1, order));
        // A press where the quick-draw handle would be adds no symbol.
        assertEquals(1, model.getVertices().size());
    }
}
