/*
 * Tests DrawingBoardActions against an in-memory store that is registered as the framework's
 * MTStore service, inside a real frame. A proxied shell records notifications and a proxied server
 * keeps subscriptions in a set. Each test fetches the context-menu actions for a vertex or model
 * and runs one on the event thread. It then finds the dialog that opens, fills its Swing fields,
 * confirms it and waits until the store shows the change. Read-only and workflow cases wrap the
 * real model, vertex or symbol in proxies that override single methods by name and forward the
 * rest. Setup registers the store before it looks anything up, and teardown unregisters it and
 * disposes every window.
 */
package se.pelrabex.mt.drawingboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;
import static se.pelrabex.mt.drawingboard.SwingLookup.find;
import static se.pelrabex.mt.drawingboard.SwingLookup.text;

import galvovan.RepositoryConfigurationManager;
import galvovan.language.LanguageManager;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;
import se.pelrabex.mt.gui.selectors.StoreContentSelectorFactory;
import se.pelrabex.mt.renderer.PlainRendererService;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Repository;
import se.pelrabex.mt.store.Symbol;
import se.pelrabex.mt.ui.dialog.UIPopup;

/** The jobs of DrawingBoardActions, run as the context menus run them, with a small shell of the test's own. */
class DrawingBoardActionsTest {

    /**
     * EN is the store's default language and SV is the second one, so the tests can write and read
     * translated attribute values.
     */
    private static final Language EN = new Language("en", "English", true);
    private static final Language SV = new Language("sv", "Svenska", false);
    /**
     * Shared configuration that supplies the attribute, layer, model and symbol types used by
     * every repository and symbol here.
     */
    private static final RepositoryConfigurationManager CONFIG = RepositoryConfigurationManager.instance();

    @TempDir
    static Path home;
    @TempDir
    Path dir;

    /**
     * Subscriptions the server proxy reports, keyed by model id; a concurrent set because the
     * proxy writes it from whatever thread the action uses while awaits read it.
     */
    private final Set<Long> subscribed = ConcurrentHashMap.newKeySet();
    /**
     * The anonymous subclass returns the proxied server, which reads the server field at call
     * time, after construction, even though that field is declared further down.
     */
    private final InMemoryStore store = new InMemoryStore(repository("lite"), List.of(EN, SV), EN) {
        @Override
        public MTServer getServer() {
            return server;
        }
    };
    /**
     * Data source over the same store, used to create the test model, export it to a file and load
     * it back.
     */
    private final LocalDrawingBoardDataSource source = new LocalDrawingBoardDataSource(store);
    /**
     * Notifications captured by the shell proxy; a copy-on-write list because it is appended from
     * the actions' threads and read by awaits on the event thread.
     */
    private final List<ShellNotification> notes = new CopyOnWriteArrayList<>();
    /**
     * Point passed as the click location whenever a context menu is requested.
     */
    private final Point p = new Point(60, 60);
    private MTAttributeType description;
    private MTAttributeType responsible;
    private MTCompleteModel model;
    private Symbol order;
    private MTCompleteVertex vertex;
    private JFrame frame;
    private JPanel canvas;
    private DrawingBoardActions actions;
    private ServiceRegistration<?> registration;

    /**
     * setSubscribed(id, flag) adds or removes the id and returns whether the set changed,
     * isSubscribed answers membership, and every other method answers null.
     */
    private final MTServer server = answering(MTServer.class, (method, args) -> {
        if (method.equals("setSubscribed")) {
            return (Boolean) args[1] ? subscribed.add((Long) args[0]) : subscribed.remove(args[0]);
        }
        return method.equals("isSubscribed") ? subscribed.contains(args[0]) : null;
    });

    /**
     * Runs once before any instance setup, so settings the code writes under the home folder land
     * in the temporary folder and the default locale is the same on every machine.
     */
    @BeforeAll
    static void inATemporaryHome() {
        System.setProperty("user.home", home.toString());
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * The id tells the repositories apart: the tests use "lite" for the local store and "central"
     * for the subscription test, which resets the store onto a new repository.
     */
    private static Repository repository(String uuid) {
        return new Repository(uuid, CONFIG.getAttributeTypes(), CONFIG.getLayerTypes());
    }

    @BeforeEach
    void openAModel() throws Exception {
        // Registered first because the code under test reaches the store through the framework;
        // the registration is kept so teardown can remove it.
        registration = ExtensionFramework.registerService(MTStore.class.getName(), store, null);
        description = store.getCurrentRepository().findAttributeType("f21aef69-9772-49bd-b6c1-4f3e55fc3887");
        responsible = store.getCurrentRepository().findAttributeType("0b7c8a52-3f4e-4d0a-9c61-2e5d7f1a8b34");
        // A general model holding one PROCESS symbol at (40,40), saved so it starts with no
        // pending changes.
        model = source.createModel(CONFIG.findModelType("GENERAL_MODEL"));
        order = symbol("PROCESS", "Take order");
        vertex = model.addSymbol(order, new Point(40, 40));
        model.save();
        // The frame is built on the event thread and waited for, so it exists and is showing
        // before the actions and the shell proxy that returns it are used.
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame();
            canvas = new JPanel();
            frame.setContentPane(new JScrollPane(canvas));
            frame.setBounds(0, 0, 900, 700);
            frame.setVisible(true);
        });
        Services services = new Services();
        services.setStore(store);
        // The shell proxy keeps every addNotification argument and answers getShellFrame with the
        // frame; every other call answers null.
        services.setShell(answering(Shell.class, (method, args) -> {
            if (method.equals("addNotification")) {
                notes.add((ShellNotification) args[0]);
            }
            return method.equals("getShellFrame") ? frame : null;
        }));
        services.setContentSelector(new StoreContentSelectorFactory(store));
        actions = new DrawingBoardActions(services);
    }

    @AfterEach
    void close() throws Exception {
        // Removing the registration lets the next test register its own fresh store, and disposing
        // every window keeps editors left open from being found by the next test's window lookups.
        registration.unregister();
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
    }

    private Symbol symbol(String type, String title) {
        // The type name serves as both group and variant, and a random UUID keeps every symbol
        // distinct; the title is set for English only.
        Symbol symbol = store.createSymbol(CONFIG.findVariant(type, type), UUID.randomUUID().toString());
        symbol.setTitle(EN, title);
        return symbol;
    }

    // Helpers that act as the user does

    private static void perform(ModelingAction action) throws Exception {
        // Fires the Swing action on the event thread and waits for it, as a menu click would, with
        // the ModelingAction as the event source.
        SwingUtilities.invokeAndWait(() -> action.getSwingAction().actionPerformed(new ActionEvent(action, 0, null)));
    }

    private static <T extends Window> T window(Class<T> type) throws Exception {
        // The list is filled only on a pass that finds a showing window of the type, so the first
        // match is returned once one appears, or await fails after its timeout.
        List<T> found = new ArrayList<>();
        await(() -> {
            List.of(Window.getWindows()).stream().filter(w -> type.isInstance(w) && w.isShowing()).forEach(w -> found.add(type.cast(w)));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void confirm(UIPopup popup) throws Exception {
        // close(true) is the OK path of the popup, so the editor applies what was typed.
        SwingUtilities.invokeAndWait(() -> popup.close(true));
    }

    private static List<String> names(List<? extends ModelingAction> actions) {
        // The menu labels in menu order, taken from each Swing action's NAME value.
        return actions.stream().map(a -> (String) a.getSwingAction().getValue(Action.NAME)).collect(Collectors.toList());
    }

    private List<ModelingAction> documentsMenu(MTCompleteVertex of) {
        // Index 2 is the documents group; the first test shows the menu order as descriptions,
        // fields, documents. Its children are empty when the object may not be edited.
        return ((ModelingActionGroup) actions.getActionsForCompleteVertex(of, canvas, p).get(2)).getChildren();
    }

    private List<ModelingAction> documentsMenu(MTCompleteModel of) {
        return ((ModelingActionGroup) actions.getActionsForCompleteModel(of, canvas, p).get(2)).getChildren();
    }

    private static List<ModelingAction> children(ModelingAction group) {
        // Casts without checking, so it is only called on entries the tests know to be groups.
        return ((ModelingActionGroup) group).getChildren();
    }

    /** An object of the type that answers each call by its method name. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Dispatches on the method name alone, so overloads share one answer; the args array is
        // null for methods without parameters, as Proxy passes it.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(method.getName(), args));
    }

    /** A view of the object that answers some calls itself, as a server object without rights would. */
    @SuppressWarnings("unchecked")
    private static <T> T with(Class<T> type, T target, Map<String, Object> answers) {
        // A name found in the map answers its fixed value whatever the arguments, and every other
        // call goes to the real target. Unwrapping InvocationTargetException makes the target's
        // own exception reach the caller. Map.of allows no null values, so an override can never
        // answer null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            try {
                return answers.containsKey(method.getName()) ? answers.get(method.getName()) : method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        });
    }

    private MTCompleteVertex vertexIn(MTCompleteModel in, MTCompleteSymbol symbol) {
        // The wrapped vertex reports the given model and symbol, so the actions see that model's
        // workflow state and that symbol's lock and rights.
        return with(MTCompleteVertex.class, vertex, Map.of("getModel", in, "getSymbol", symbol));
    }

    private MTCompleteModel modelIn(WorkflowState state) {
        // Only the workflow state is overridden; everything else comes from the real model.
        return with(MTCompleteModel.class, model, Map.of("getWorkflowState", state));
    }

    // The jobs

    @Test
    void descriptionsAreSavedPerLanguageMarkedTranslatedAndKeptInTheFile() throws Exception {
        // The vertex menu has, in order, descriptions, fields and documents, and the descriptions
        // action carries the keyboard shortcut as its accelerator.
        List<ModelingAction> menu = actions.getActionsForCompleteVertex(vertex, canvas, p);
        assertEquals(List.of(text("DrawingBoard.descriptions"), text("DrawingBoard.fields"), text("DrawingBoard.documents")), names(menu));
        assertEquals(se.pelrabex.mt.KeyboardShortcut.DESCRIPTIONS.getKeyStroke(), menu.get(0).getSwingAction().getValue(Action.ACCELERATOR_KEY));
        perform(menu.get(0));
        DescriptionEditor editor = window(DescriptionEditor.class);
        // In the default language the editor has no checkbox; the Swedish pass below relies on a
        // checkbox appearing in a non-default language.
        assertTrue(find(editor, JCheckBox.class).isEmpty(), "no translated flag in the default language");
        SwingUtilities.invokeAndWait(() -> find(editor, JTextPane.class).get(0).setText("Takes the <b>order</b>"));
        confirm(editor);
        await(() -> order.getAttribute(description).getData().contains("Takes the <b>order</b>"));

        // After switching to Swedish, index 0 of the model menu opens the same editor for the
        // model, and the checkbox marks the text as translated.
        store.setCurrentLanguage(SV);
        perform(actions.getActionsForCompleteModel(model, canvas, p).get(0));
        DescriptionEditor swedish = window(DescriptionEditor.class);
        SwingUtilities.invokeAndWait(() -> {
            find(swedish, JTextPane.class).get(0).setText("Visar order");
            find(swedish, JCheckBox.class).get(0).setSelected(true);
        });
        confirm(swedish);
        await(() -> model.getAttribute(description).isTranslated(SV));
        assertTrue(model.getAttribute(description).getData().contains("Visar order"));
        // Back in English the model's description is empty, because the Swedish text was stored
        // only under SV.
        store.setCurrentLanguage(EN);
        assertEquals("", model.getAttribute(description).getData());

        File file = dir.resolve("order.bmt").toFile();
        // A round trip through a .bmt file has to keep both the symbol's English markup and the
        // model's Swedish text with its translated flag.
        source.getExportFunction(model, "Order").accept(file);
        MTCompleteModel back = source.loadModel(file, EN);
        assertTrue(back.getVertices().get(0).getSymbol().getAttribute(description).getData().contains("<b>order</b>"));
        store.setCurrentLanguage(SV);
        assertTrue(back.getAttribute(description).getData().contains("Visar order") && back.getAttribute(description).isTranslated(SV));
    }

    @Test
    void doubleClickingATextSymbolOpensItsDescription() throws Exception {
        MTCompleteVertex text = model.addSymbol(symbol("TEXT", ""), new Point(200, 40));
        ServiceRegistration<?> provider = ExtensionFramework.registerService(ModelingActionProvider.class.getName(), actions, null);
        PlainRendererService renderer = new PlainRendererService();
        // One-element array that carries the view out of the event-thread lambda.
        DefaultModelingView[] view = new DefaultModelingView[1];
        SwingUtilities.invokeAndWait(() -> {
            ModelingPage page = new ModelingPage(new ModelingPage.DefaultConfig(), new DrawingBoardShell(new Services(), EN),
                    renderer.createModelRenderer("plain"), renderer, renderer.createDrawableRenderer("plain"),
                    new RevisionsModel(store, model, model.findRevisions()), store, null, new ArrayList<>(),
                    LanguageManager.getInstance().getLanguageBundle(), null, null, renderer);
            frame.setContentPane(page.getComponent());
            frame.validate();
            // The modeling view is the first child of the page's panel.
            view[0] = (DefaultModelingView) ((JPanel) page.getComponent()).getComponent(0);
        });
        try {
            doubleClick(view[0], vertex);
            await(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof SymbolBubbleEditor && w.isShowing()));
            // The process symbol's bubble is disposed so the check after the text symbol's
            // double-click only sees a bubble that the text symbol opened.
            SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof SymbolBubbleEditor).forEach(Window::dispose));
            doubleClick(view[0], text);
        } finally {
            // Unregistered in finally so a failure leaves no provider behind for later tests.
            provider.unregister();
        }
        DescriptionEditor editor = window(DescriptionEditor.class);
        assertFalse(List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof SymbolBubbleEditor && w.isShowing()), "no rename bubble");
        SwingUtilities.invokeAndWait(() -> find(editor, JTextPane.class).get(0).setText("A note"));
        confirm(editor);
        await(() -> text.getSymbol().getAttribute(description).getData().contains("A note"));
    }

    /** A double-click with the mouse in the middle of the symbol. */
    private static void doubleClick(DefaultModelingView view, MTCompleteVertex on) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The symbol's centre is in model coordinates and is turned into view coordinates, so
            // the press lands on the symbol whatever the view's scroll or zoom.
            Point at = view.getViewPoint(new Point((int) on.getBounds().getCenterX(), (int) on.getBounds().getCenterY()));
            // A single MOUSE_PRESSED with click count 2 is the whole double-click, so the view has
            // to react on the press itself.
            view.getViewComponent().dispatchEvent(new MouseEvent(view.getViewComponent(), MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 2, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    void fieldsAreSaved() throws Exception {
        // Index 1 of the model menu opens the fields editor, and its first text field is the
        // responsible attribute.
        perform(actions.getActionsForCompleteModel(model, canvas, p).get(1));
        FieldEditor editor = window(FieldEditor.class);
        SwingUtilities.invokeAndWait(() -> find(editor, JTextField.class).get(0).setText("Sales"));
        confirm(editor);
        await(() -> "Sales".equals(model.getAttribute(responsible).getData()));
        // The value lands on the model only; the symbol's responsible field stays empty.
        assertEquals("", order.getAttribute(responsible).getData());
    }

    @Test
    void aNewLinkIsCreatedLinkedAnnouncedEditedAndRemoved() throws Exception {
        // The first documents entry is a group of two: a new link and the use of an existing
        // document.
        List<ModelingAction> menu = documentsMenu(vertex);
        assertEquals(List.of(text("DrawingBoard.newlink"), text("DrawingBoardActions.useExistingDocumentLink")), names(children(menu.get(0))));
        perform(children(menu.get(0)).get(0));
        DocumentEditor editor = window(DocumentEditor.class);
        SwingUtilities.invokeAndWait(() -> find(editor, JTextField.class).get(0).setText("Routine"));
        // A title alone is refused and the editor stays open; adding a link in the second field
        // lets the confirm go through.
        confirm(editor);
        assertTrue(editor.isShowing(), "a link or text is needed");
        SwingUtilities.invokeAndWait(() -> find(editor, JTextField.class).get(1).setText("https://intranet.example/routine"));
        confirm(editor);
        // Both the connection and exactly one notification are awaited, because the document is
        // linked and announced as separate effects.
        await(() -> order.findConnectedDocuments().size() == 1 && notes.size() == 1);
        assertEquals(List.of(text("DrawingBoardActions.documentsOnObject")), notes.stream().map(ShellNotification::getTitle).collect(Collectors.toList()));
        MTDocument routine = DocumentUtils.asMTDocument(order.findConnectedDocuments().get(0)).get();
        // The new document also exists in the repository, as its only document.
        assertEquals(List.of(routine), store.getCurrentRepository().findDocuments());
        assertEquals("https://intranet.example/routine", routine.getContent());

        // Once something is linked, index 1 of the documents menu lists the linked documents; each
        // entry offers edit and remove.
        ModelingAction entry = children(documentsMenu(vertex).get(1)).get(0);
        assertEquals(List.of(text("DrawingBoard.edit"), text("DrawingBoard.remove")), names(children(entry)));
        perform(children(entry).get(0));
        DocumentEditor again = window(DocumentEditor.class);
        SwingUtilities.invokeAndWait(() -> find(again, JTextField.class).get(0).setText("Order routine"));
        confirm(again);
        await(() -> routine.getTitle().equals("Order routine"));
        // The edit changes the title but adds no notification, since only a new link is announced.
        assertEquals(1, notes.size(), "an edit is no new link");

        perform(children(entry).get(1));
        await(() -> order.findConnectedDocuments().isEmpty());
    }

    @Test
    void aTextDocumentIsManagedLinkedAsAnExistingOneAndOpensReadOnly() throws Exception {
        // The second radio button switches the document to text content, which the text area
        // holds; such a document is stored with the MANAGED content source.
        perform(children(documentsMenu(vertex).get(0)).get(0));
        DocumentEditor editor = window(DocumentEditor.class);
        SwingUtilities.invokeAndWait(() -> {
            find(editor, JTextField.class).get(0).setText("Note");
            find(editor, JRadioButton.class).get(1).setSelected(true);
            find(editor, JTextArea.class).get(0).setText("Check the stock");
        });
        confirm(editor);
        await(() -> notes.size() == 1);
        assertEquals("MANAGED", DocumentUtils.asMTDocument(order.findConnectedDocuments().get(0)).get().getContentSource());
        // The model's "use existing" entry opens a selector that lists the one document made
        // above. Picking it links it to the model and sends a second notification for the model.
        perform(children(documentsMenu(model).get(0)).get(1));
        UIPopup selector = window(UIPopup.class);
        JList<?> list = find(selector, JList.class).get(0);
        await(() -> list.getModel().getSize() == 1);
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        confirm(selector);
        await(() -> model.findConnectedDocuments().size() == 1);
        await(() -> notes.size() == 2);
        assertEquals(text("DrawingBoardActions.documentsOnModel"), notes.get(1).getTitle());

        // A managed text document offers open instead of edit, and opens in a viewer whose pane
        // cannot be edited.
        ModelingAction entry = children(documentsMenu(model).get(1)).get(0);
        assertEquals(List.of(text("DrawingBoard.open..."), text("DrawingBoard.remove")), names(children(entry)));
        perform(children(entry).get(0));
        InternalDocumentEditor view = window(InternalDocumentEditor.class);
        assertFalse(find(view, javax.swing.JEditorPane.class).get(0).isEditable());
        assertEquals("Check the stock", find(view, javax.swing.JEditorPane.class).get(0).getText());
    }

    @Test
    void onlyAWritableObjectInAnEditableStateThatIsNotRevisionLockedIsEditable() throws Exception {
        for (WorkflowState state : WorkflowState.values()) {
            boolean editable = List.of(WorkflowState.DRAFT, WorkflowState.EDITABLE, WorkflowState.UNDER_REVISION).contains(state);
            assertEquals(editable, !documentsMenu(vertexIn(modelIn(state), order)).isEmpty(), state.name());
            assertEquals(editable, !documentsMenu(modelIn(state)).isEmpty(), state.name());
        }
        assertEquals(1, children(documentsMenu(modelIn(WorkflowState.DRAFT)).get(0)).size(), "no existing link in a draft");
        // A revision lock on the symbol, or missing write rights on the symbol or the model,
        // empties the menu even in an editable state.
        assertTrue(documentsMenu(vertexIn(model, with(MTCompleteSymbol.class, order, Map.of("isRevisionLocked", true)))).isEmpty());
        assertTrue(documentsMenu(vertexIn(model, with(MTCompleteSymbol.class, order, Map.of("canUserWrite", false)))).isEmpty());
        assertTrue(documentsMenu(with(MTCompleteModel.class, model, Map.of("canUserWrite", false))).isEmpty());

        // Once a document is linked, an archived model still lists it as the first group, but its
        // remove entry is disabled.
        MTDocument link = store.getCurrentRepository().createDocument("d");
        link.save();
        order.connectDocument(DocumentUtils.asDocument(link));
        List<ModelingAction> entry = children(children(documentsMenu(vertexIn(modelIn(WorkflowState.ARCHIVED), order)).get(0)).get(0));
        assertFalse(entry.get(1).getSwingAction().isEnabled(), "no remove");
    }

    @Test
    void aReadOnlyObjectShowsItsEditorsReadOnlyAndSavesNothing() throws Exception {
        MTCompleteVertex locked = vertexIn(model, with(MTCompleteSymbol.class, order, Map.of("isRevisionLocked", true)));
        perform(actions.getActionsForCompleteVertex(locked, canvas, p).get(0));
        DescriptionEditor editor = window(DescriptionEditor.class);
        JTextPane pane = find(editor, JTextPane.class).get(0);
        assertFalse(pane.isEditable());
        SwingUtilities.invokeAndWait(() -> pane.setText("changed"));
        confirm(editor);
        perform(actions.getActionsForCompleteModel(modelIn(WorkflowState.ARCHIVED), canvas, p).get(1));
        FieldEditor fields = window(FieldEditor.class);
        JTextField field = find(fields, JTextField.class).get(0);
        assertFalse(field.isEditable());
        SwingUtilities.invokeAndWait(() -> field.setText("changed"));
        confirm(fields);
        // The sleep gives any background save time to start, and the empty invokeAndWait flushes
        // the event queue, so the empty values below prove that nothing was saved.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("", order.getAttribute(description).getData());
        assertEquals("", model.getAttribute(responsible).getData());
    }

    @Test
    void theUserEndsTheSubscriptionToAServerModelThatHasOne() throws Exception {
        assertFalse(actions.getActionsForCompleteModel(model, canvas, p).get(3).getSwingAction().isEnabled(), "offline");
        store.reset(repository("central"), List.of(EN, SV), EN);
        MTCompleteModel served = source.createModel(CONFIG.findModelType("GENERAL_MODEL"));
        assertEquals(3, actions.getActionsForCompleteModel(with(MTCompleteModel.class, served,
                Map.of("getWorkflowState", WorkflowState.DRAFT)), canvas, p).size());
        // Seeding the set makes the server proxy report the model as subscribed, so the popup's
        // checkbox starts selected.
        subscribed.add(served.getID());
        perform(actions.getActionsForCompleteModel(served, canvas, p).get(3));
        UIPopup popup = window(UIPopup.class);
        JCheckBox box = find(popup, JCheckBox.class).get(0);
        assertTrue(box.isSelected());
        SwingUtilities.invokeAndWait(() -> box.setSelected(false));
        confirm(popup);
        // Clearing the box and confirming calls setSubscribed with false, which empties the set,
        // and one notification announces it.
        await(() -> subscribed.isEmpty() && notes.size() == 1);
        assertEquals(text("LiteSubscriberAction.unsubscribed"), notes.get(0).getTitle());
    }
}
