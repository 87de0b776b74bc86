/*
 * Drives the modeling toolbar the way a user would and checks the effect on the controller and the
 * model. Each test opens a fresh model in a ModelingPage inside a visible JFrame. It then clicks
 * toolbar buttons, drop-down entries and popup controls, or dispatches key presses, all on the
 * Swing event thread. It checks the controller's placing variant, mode and zoom, and the model's
 * vertices, edges and layers. The store and renderer are registered once for the class, with
 * user.home pointed at a temporary directory, while each test resets the store in open and
 * disposes every window afterwards. The lookup helpers read the live component and window trees,
 * so they only work while the frame is shown.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationManager;
import galvovan.gui.SwitchLanguagePopup;
import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.drawingboard.DrawingBoardShell;
import se.pelrabex.mt.drawingboard.LayerPopup;
import se.pelrabex.mt.drawingboard.RevisionsModel;
import se.pelrabex.mt.drawingboard.Services;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.ToolPreferences;
import se.pelrabex.mt.renderer.PlainRendererService;
import se.pelrabex.mt.shell.modeling.impl.decorators.DecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.decorators.ModelingViewSettings;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Layer;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.store.Repository;

/** The toolbar's jobs, on a model opened in a ModelingPage as the drawing boards open it. */
class ModelingToolbarTest {

    /**
     * EN becomes the store's current language on reset; SV is second in the language list, which
     * is why the server test selects index 1 in the language popup to reach it.
     */
    private static final Language EN = new Language("en", "English", true);
    private static final Language SV = new Language("sv", "Svenska", false);
    /**
     * One shared configuration instance supplies the model type, the symbol variants, and the
     * attribute and layer types that every repository here is built from.
     */
    private static final RepositoryConfigurationManager CONFIG = RepositoryConfigurationManager.instance();

    /**
     * Static, so a single directory serves the whole class; the quick-draw test later finds its
     * settings.properties somewhere under it.
     */
    @TempDir
    static Path home;
    /**
     * Registered once for the class and reset by open at the start of every test, so models from
     * earlier tests do not remain current.
     */
    private static InMemoryStore store;
    private static PlainRendererService renderer;
    /**
     * These four are assigned by open for each test; view and controller are both taken from the
     * page that open builds.
     */
    private ModelingPage page;
    private DefaultModelingController controller;
    private DefaultModelingView view;
    private Model model;


    @BeforeAll
    static void services() {
        // Set before the services register, so the settings the toolbar saves are written under
        // the temporary directory and not the real home.
        System.setProperty("user.home", home.toString());
        store = InMemoryStore.register();
        renderer = PlainRendererService.register();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, including popups and naming bubbles. Otherwise popup() in the
        // next test, which takes the first visible window of a type, could find a leftover.
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
    }

    private void open(Repository repository) throws Exception {
        // The reset comes before createModel so that the new model is created in this repository,
        // with EN as the current language.
        store.reset(repository, List.of(EN, SV), EN);
        model = store.createModel(CONFIG.findModelType("GENERAL_MODEL"), UUID.randomUUID().toString());
        model.save();
        // invokeAndWait builds and shows the page on the event thread and returns only once page
        // is assigned, so the lines after it can read the page safely.
        SwingUtilities.invokeAndWait(() -> {
            page = new ModelingPage(new ModelingPage.DefaultConfig(), new DrawingBoardShell(new Services(), store.getCurrentLanguage()),
                    renderer.createModelRenderer(renderer.getDefaultFlavor()), renderer,
                    renderer.createDrawableRenderer(renderer.getDefaultFlavor()),
                    new RevisionsModel(store, model, model.findRevisions()), store, null, new ArrayList<>(),
                    LanguageManager.getInstance().getLanguageBundle(), null, null, renderer);
            // The registered edge routers become the relation tool's drop-down entries, for
            // example "Straight" and "Centre to centre".
            page.setEdgeRouters(ExtensionFramework.getServices(EdgeRouter.class));
            JFrame frame = new JFrame();
            frame.add(page.getComponent());
            frame.setSize(1000, 600);
            frame.setVisible(true);
        });
        // The view is the first child of the page's panel; this cast fails if that layout changes.
        view = (DefaultModelingView) ((JPanel) page.getComponent()).getComponent(0);
        // The controller is read from ModelingPage's private field by reflection, so the tests can
        // query its mode, zoom and placing variant directly.
        Field field = ModelingPage.class.getDeclaredField("controller");
        field.setAccessible(true);
        controller = (DefaultModelingController) field.get(page);
        // A bubble that opens before its frame takes the focus would lose it to the frame and close.
        await(() -> SwingUtilities.getWindowAncestor(view).isActive());
    }

    private void openLocal() throws Exception {
        // A "lite" repository with the configured layer types. Its toolbar ends with the TEXT
        // tool, whereas the "server-1" repository also gets language and layer buttons.
        open(new Repository("lite", CONFIG.getAttributeTypes(), CONFIG.getLayerTypes()));
    }

    /** The toolbar's buttons, left to right in each of its bars. */
    private List<UIToolButton> buttons() {
        List<UIToolButton> result = new ArrayList<>();
        // The toolbar bars sit in the NORTH slot of the view's BorderLayout. The depth-first walk
        // yields buttons left to right within a bar, and the bars in container order.
        collect(((BorderLayout) view.getLayout()).getLayoutComponent(BorderLayout.NORTH), result);
        return result;
    }

    private static void collect(Component c, List<UIToolButton> result) {
        // The walk does not descend into a UIToolButton, so only the outermost buttons are
        // collected.
        if (c instanceof UIToolButton) {
            result.add((UIToolButton) c);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, result);
            }
        }
    }

    private UIToolButton button(String tip) {
        // Matches on part of the tooltip, which carries the key in brackets, as in "Process (1)".
        // The call throws NoSuchElementException when no tooltip matches.
        return buttons().stream().filter(b -> b.getToolTipText() != null && b.getToolTipText().contains(tip)).findFirst().get();
    }

    private UIToolButton arrowAfter(UIToolButton button) {
        // A tool's drop-down arrow is the button right after it in collection order; calling this
        // on the last button throws IndexOutOfBoundsException.
        return buttons().get(buttons().indexOf(button) + 1);
    }

    private static void run(Runnable r) throws Exception {
        // Blocks until the runnable has run on the event thread. Even an empty runnable therefore
        // waits for every event queued before it.
        SwingUtilities.invokeAndWait(r);
    }

    private static List<Object> names(List<Action> actions) {
        // Order is kept, so the result can be compared with a list of expected entry names.
        return actions.stream().map(a -> a.getValue(Action.NAME)).collect(Collectors.toList());
    }

    /** The actions of the drop-down list that is open. */
    private List<Action> dropDown() {
        // The open drop-down is the visible ToolPreferences in the frame's layered pane. Its first
        // child is a JList whose elements are the Actions read here.
        Component open = Arrays.stream(((JFrame) SwingUtilities.getWindowAncestor(view)).getLayeredPane().getComponents())
                .filter(c -> c.isVisible() && c instanceof ToolPreferences).findFirst().get();
        ListModel<?> list = ((JList<?>) ((Container) open).getComponent(0)).getModel();
        return IntStream.range(0, list.getSize()).mapToObj(i -> (Action) list.getElementAt(i)).collect(Collectors.toList());
    }

    private static <T extends Window> T popup(Class<T> type) {
        // Returns the first visible window of the type, and throws when none is shown.
        return type.cast(Arrays.stream(Window.getWindows()).filter(w -> w.isVisible() && type.isInstance(w)).findFirst().get());
    }

    private void key(int code, int modifiers) throws Exception {
        Component canvas = view.getViewComponent();
        // Dispatched straight to the canvas, so focus does not matter. Only KEY_PRESSED is sent,
        // with no character, which is what the tool shortcuts listen for.
        run(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    private void addProcess(int x, int y) throws Exception {
        // The symbol is created in the current workspace and is not yet in the model. addSymbol
        // converts the pixel to a model point and places the symbol at bounds derived from that
        // point.
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(CONFIG.findVariant("PROCESS", "PROCESS"),
                UUID.randomUUID().toString());
        run(() -> controller.addSymbol(symbol, DefaultModelingController.symbolBounds(view.getModelPoint(new Point(x, y)))));
    }

    /** Places the tool's symbol and names it in the bubble that opens at it. */
    private void placeAt(int x, int y) throws Exception {
        // The count is taken first so the await can tell when the bubble has added the new vertex.
        int before = model.getVertices().size();
        // The bubble needs the frame to be active, or it would lose the focus and close.
        await(() -> SwingUtilities.getWindowAncestor(view).isActive());
        // Placing a symbol opens the naming bubble at that point. The vertex exists only after the
        // bubble is named "Symbol", hence the await on the vertex count.
        run(() -> controller.placeSymbolAt(view.getModelPoint(new Point(x, y))));
        Bubbles.name("Symbol");
        await(() -> model.getVertices().size() > before);
    }

    @Test
    void thePaletteHasAButtonPerSymbolGroupAndKeepsTheVariantChosenFromADropDown() throws Exception {
        openLocal();
        // One button is expected per distinct group parent among the model type's symbol types.
        // The relation button and buttons without a type ID do not count towards this.
        long groups = model.getType().getSymbolTypes().stream().map(SymbolType::getGroupParent).distinct().count();
        assertEquals(groups, buttons().stream().map(UIToolButton::getTypeID).filter(id -> id != null && !id.equals("RELATION")).count());

        UIToolButton process = button("Process (1)");
        run(() -> arrowAfter(process).doClick());
        assertEquals(List.of("Process", "Activity"), names(dropDown()));
        // Entry 1 of Process's drop-down is Activity. Choosing it sets the placing variant, and
        // after placement the Process button shows ACTIVITY too.
        run(() -> dropDown().get(1).actionPerformed(null));
        assertEquals("ACTIVITY", controller.getPlacingVariant().getID());
        placeAt(200, 200);
        assertEquals("ACTIVITY", model.getVertices().get(0).getVariant().getID());
        assertEquals("ACTIVITY", process.getTypeID());
        // Key 1 belongs to this button, so it now picks the variant the button shows rather than
        // the group's first one.
        key(KeyEvent.VK_1, 0);
        assertEquals("ACTIVITY", controller.getPlacingVariant().getID(), "the key fires what the button shows");
        // The lite toolbar ends with the TEXT tool.
        assertEquals("TEXT", buttons().get(buttons().size() - 1).getTypeID(), "no language or layer buttons");
    }

    @Test
    void numberKeysPickTheToolsAndTheSameKeyAgainTheNextVariant() throws Exception {
        openLocal();
        // Key 2 selects the second group. Pressing 1 while another tool is active gives PROCESS;
        // pressing 1 again advances to ACTIVITY and renames the button's tooltip to "Activity
        // (1)".
        key(KeyEvent.VK_2, 0);
        assertEquals("BUSINESS_OBJECT", controller.getPlacingVariant().getID());
        key(KeyEvent.VK_1, 0);
        assertEquals("PROCESS", controller.getPlacingVariant().getID());
        key(KeyEvent.VK_1, 0);
        assertEquals("ACTIVITY", controller.getPlacingVariant().getID());
        assertEquals("ACTIVITY", button("Activity (1)").getTypeID());
        key(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("ACTIVITY", controller.getPlacingVariant().getID(), "Shift+1 has no tool here");
        // The tooltip also carries the tool's description after its name and key.
        assertTrue(button("Business object (2)").getToolTipText().contains("Something a process uses"));
    }

    @Test
    void theRelationToolDrawsWithTheRouterChosen() throws Exception {
        openLocal();
        // The relation button is found by its type ID because its tooltip names the current router
        // ("Straight") rather than the tool.
        UIToolButton relation = buttons().stream().filter(b -> "RELATION".equals(b.getTypeID())).findFirst().get();
        run(() -> arrowAfter(relation).doClick());
        assertEquals(List.of("Straight", "Centre to centre"), names(dropDown()));
        // Picking the second router also switches the controller into DRAW_RELATION mode. The edge
        // added next then carries that router's ID.
        run(() -> dropDown().get(1).actionPerformed(null));
        assertEquals(DefaultModelingController.Mode.DRAW_RELATION, controller.getMode());
        addProcess(100, 100);
        addProcess(400, 100);
        // addRelation is called directly, so no mouse drag is needed between the two processes.
        run(() -> controller.addRelation(model.getVertices().get(0), model.getVertices().get(1)));
        assertEquals("net.steamingbeans.ccedgerouter.router", model.getEdges().get(0).getEdgeRouter().getID());
    }

    @Test
    void editButtonsDoTheirJobAndAreEnabledOnlyWhenTheyCan() throws Exception {
        openLocal();
        UIToolButton remove = button("Remove"), copy = button("Copy"), paste = button("Paste"), undo = button("Undo"),
                redo = button("Redo");
        // In a fresh model nothing is selected and there is no history, so every edit button
        // starts disabled.
        assertFalse(remove.isEnabled() || copy.isEnabled() || button("Cut").isEnabled() || undo.isEnabled() || redo.isEnabled());
        // Picks the Process tool, since placeAt places whatever variant the controller is
        // currently placing.
        controller.placeSymbol(CONFIG.findVariant("PROCESS", "PROCESS"));
        placeAt(200, 200);
        assertTrue(remove.isEnabled() && copy.isEnabled() && undo.isEnabled());
        run(copy::doClick);
        // Paste becomes enabled only some time after the copy. Each empty invokeAndWait lets
        // queued events run, for up to 50 rounds, before paste is clicked anyway.
        for (int i = 0; i < 50 && !paste.isEnabled(); i++) {
            run(() -> { });
        }
        run(paste::doClick);
        assertEquals(2, model.getVertices().size());
        // Undo removes the pasted vertex and empties the selection, so Remove turns disabled and
        // Redo turns enabled.
        run(undo::doClick);
        assertEquals(1, model.getVertices().size());
        assertTrue(redo.isEnabled());
        assertFalse(remove.isEnabled());
        // Reselects the remaining vertex so that Remove has something to delete.
        run(() -> page.getSelectionModel().select(model.getVertices().get(0)));
        run(remove::doClick);
        assertTrue(model.getVertices().isEmpty());
        run(() -> button("Refresh").doClick());
        // Undo is looked up again after Refresh instead of reusing the earlier reference.
        assertFalse(button("Undo").isEnabled(), "a refresh forgets the history");
    }

    @Test
    void quickDrawIsSwitchedAndTheChoiceIsKept() throws Exception {
        openLocal();
        UIToolButton quickDraw = button("Quick draw");
        // Quick draw starts on because the temporary home holds no saved setting.
        assertTrue(quickDraw.isSelected());
        run(quickDraw::doClick);
        assertFalse(quickDraw.isSelected());
        Properties saved = new Properties();
        // The toggle saved its setting to a settings.properties somewhere under the temporary
        // home. The deactivatedDecorators property then lists QUICK_DRAW.
        try (FileInputStream in = new FileInputStream(Files.walk(home)
                .filter(f -> f.endsWith("settings.properties")).findFirst().get().toFile())) {
            saved.load(in);
        }
        assertEquals(DecoratorFilter.QUICK_DRAW.toString(), saved.getProperty("deactivatedDecorators"));
        // Clearing the property from outside re-selects the button, which shows that the button
        // follows the stored setting.
        run(() -> ApplicationProperties.setProperty("deactivatedDecorators", ""));
        assertTrue(quickDraw.isSelected(), "the button follows the setting");
    }

    @Test
    void viewSettingsAndZoomPopupsChangeTheView() throws Exception {
        openLocal();
        // Grid.instance() keeps its state between tests, so the check compares against the state
        // before the click rather than a fixed value.
        boolean grid = Grid.instance().isOn();
        run(() -> button("View settings").doClick());
        // The first component of the view-settings popup is the grid checkbox; clicking it flips
        // the grid.
        run(() -> ((JCheckBox) popup(ModelingViewSettings.class).getContentPane().getComponent(0)).doClick());
        assertEquals(!grid, Grid.instance().isOn());
        run(() -> button("Zoom").doClick());
        // A slider value of 200 gives a zoom of 2.0, so the slider counts in percent.
        run(() -> ((JSlider) popup(ZoomView.class).getContentPane().getComponent(0)).setValue(200));
        assertEquals(2.0, controller.getZoom());
    }

    @Test
    void theActiveToolIsHighlightedWhileItsModeLasts() throws Exception {
        openLocal();
        // "Straight" is the relation button's tooltip while the straight router is chosen.
        UIToolButton target = button("Requirement (5)"), relation = button("Straight");
        run(target::doClick);
        assertTrue(target.isSelected());
        // Placing the symbol ends the tool's mode and clears the highlight; cancelPlacement does
        // the same for the relation tool.
        placeAt(300, 300);
        assertFalse(target.isSelected());
        run(relation::doClick);
        assertTrue(relation.isSelected());
        run(controller::cancelPlacement);
        assertFalse(relation.isSelected());
    }

    @Test
    void aServerModelSwitchesLanguageAndShowsHidesAndActivatesLayers() throws Exception {
        // Two layers named in English only; BASE comes first in the list.
        Layer base = new Layer("BASE", Map.of("en", "Base"));
        Layer detail = new Layer("DETAIL", Map.of("en", "Detail"));
        // In a repository such as "server-1", the toolbar ends with a language button and then a
        // layer button.
        open(new Repository("server-1", CONFIG.getAttributeTypes(), List.of(base, detail)));
        List<UIToolButton> all = buttons();
        UIToolButton languages = all.get(all.size() - 2), layers = all.get(all.size() - 1);
        // The tooltip is HTML, so its tags are stripped before comparing.
        assertEquals("Layers", layers.getAction().getValue(Action.SHORT_DESCRIPTION).toString().replaceAll("<[^>]+>", ""));
        // The icon is kept so the test can show it changes to the new language's flag.
        Object flag = languages.getIcon();
        run(languages::doClick);
        run(() -> {
            SwitchLanguagePopup popup = popup(SwitchLanguagePopup.class);
            ((JList<?>) popup.getContentPane().getComponent(0)).setSelectedIndex(1);
            popup.close(true);
        });
        assertEquals(SV, store.getCurrentLanguage());
        assertNotSame(flag, languages.getIcon());

        // The popups above took the focus from the frame, which the naming bubble needs: the symbols
        // are added as the bubble adds them.
        addProcess(100, 100);
        // The first vertex is added while BASE is the active layer.
        MTCompleteVertex onBase = model.getVertices().get(0);
        run(layers::doClick);
        run(() -> {
            // As the asserts below show, the radio button at index 5 makes DETAIL active and the
            // checkbox at index 2 hides BASE.
            Container body = popup(LayerPopup.class).getContentPane();
            ((JRadioButton) body.getComponent(5)).doClick();
            ((JCheckBox) body.getComponent(2)).doClick();
        });
        // Hiding a layer hides its vertices, so nothing is found at the first vertex's point any
        // more.
        assertEquals(null, view.getItemAt(new Point(100, 100)), "hidden with its layer");
        addProcess(400, 100);
        assertEquals(base, onBase.getLayer());
        assertEquals(detail, model.getVertices().get(1).getLayer());
    }
}
