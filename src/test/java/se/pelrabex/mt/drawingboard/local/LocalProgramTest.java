/*
 * Starts the real program once through Main, with user.home pointed at a temporary folder and a
 * profile that allows two model types. It then drives the program through toolbar buttons,
 * window-wide Ctrl bindings and menus. All tests share the one frame. Before each test, any
 * unsaved change is dropped and Ctrl+N starts a fresh general model. The current page, its
 * controller and the UI-state driver are reached by reflection. key and choose post their work
 * with invokeLater, so a test arms answer for a coming dialog first and then awaits the result.
 */
package se.pelrabex.mt.drawingboard.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;
import static se.pelrabex.mt.drawingboard.SwingLookup.busy;
import static se.pelrabex.mt.drawingboard.SwingLookup.call;
import static se.pelrabex.mt.drawingboard.SwingLookup.field;
import static se.pelrabex.mt.drawingboard.SwingLookup.find;
import static se.pelrabex.mt.drawingboard.SwingLookup.text;

import galvovan.Main;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.RepositoryConfigurationManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.drawingboard.DescriptionEditor;
import se.pelrabex.mt.drawingboard.DrawingBoard;
import se.pelrabex.mt.drawingboard.DrawingBoardToolbar;
import se.pelrabex.mt.drawingboard.LanguageDialog;
import se.pelrabex.mt.drawingboard.MainFrame;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;
import se.pelrabex.mt.drawingboard.uistate.UIStateDriver.UIState;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.gui.bubble.SymbolBubbleEditor;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.file.FileUtil;

/** The local program's jobs, on the board that the program shows when started as Main starts it. */
class LocalProgramTest {


    /**
     * Static because the program starts once for the whole class and keeps its settings under this
     * home.
     */
    @TempDir
    static Path home;
    private static MainFrame frame;

    /**
     * The profile is written into the roaming settings folder before Main runs so the program
     * reads the allowed model types from it. The test then waits for the main frame and for its
     * first page.
     */
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", home.toString());
        Path roaming = Files.createDirectories(home.resolve(".lite/1.0/roaming"));
        Files.writeString(roaming.resolve("profile.properties"), "allowedModels=GENERAL_MODEL PROCESS_MODEL\n");
        Main.main(new String[0]);
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof MainFrame && f.isShowing()));
        frame = (MainFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainFrame).findFirst().get();
        await(() -> page() != null);
    }

    @BeforeEach
    void newModel() throws Exception {
        // A title ending in " *" means unsaved changes, so New will ask first, and No drops them.
        if (frame.getTitle().endsWith(" *")) {
            answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.NO_OPTION));
        }
        MTCompleteModel before = call(LocalProgramTest::model);
        key(KeyEvent.VK_N);
        // The title returns to the bare program name, and the model is a new general one distinct
        // from the one before.
        await(() -> frame.getTitle().equals("2c8 Lite") && model() != before && model().getTypeID().equals("GENERAL_MODEL"));
    }

    @Test
    void startShowsTheLocalBoardAndAGeneralModelUnderTheProgramsName() throws Exception {
        // The toolbar shows exactly these buttons in this order, no undecorated window is left
        // showing, and the modeling page is on screen.
        assertEquals(List.of(text("DrawingBoard.newModel"), text("DrawingBoard.open"), text("DrawingBoard.save"),
                text("DrawingBoard.send"), text("DrawingBoard.help")), call(() -> find(toolbar(), JButton.class)
                .stream().map(AbstractButton::getText).collect(Collectors.toList())));
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JWindow && w.isShowing()));
        assertTrue(call(() -> page().getComponent().isShowing()));
    }

    @Test
    void newModelOfEachAllowedTypeIsDrawnIn() throws Exception {
        // The new-model menu lists the profile's allowed types.
        assertEquals(List.of(text("DrawingBoard.businessModel"), "Process model"), menu(text("DrawingBoard.newModel")));
        choose(text("DrawingBoard.newModel"), "Process model");
        await(() -> model().getTypeID().equals("PROCESS_MODEL"));

        draw();
        // Drawing adds one vertex and marks the title as unsaved.
        assertEquals(1, model().getVertices().size());
        assertEquals("2c8 Lite *", frame.getTitle());
    }

    @Test
    void saveAsksForAFileTheFirstTimeAndSaveAsForAnother() throws Exception {
        draw();
        File first = home.resolve("first.bmt").toFile();
        answer(JFileChooser.class, chooser -> approve(chooser, first));
        key(KeyEvent.VK_S);
        await(() -> frame.getTitle().equals("first.bmt - 2c8 Lite"));
        assertTrue(Files.readString(first.toPath()).contains("PROCESS"), Files.readString(first.toPath()));

        rename("Flow");
        key(KeyEvent.VK_S);
        await(() -> frame.getTitle().equals("first.bmt - 2c8 Lite"));
        assertTrue(Files.readString(first.toPath()).contains(">Flow<"));

        // The chosen name has no extension, and the title shows it with .bmt added.
        File second = home.resolve("second").toFile();
        answer(JFileChooser.class, chooser -> approve(chooser, second));
        choose(text("DrawingBoard.save"), text("DrawingBoard.saveAs") + "...");
        await(() -> frame.getTitle().equals("second.bmt - 2c8 Lite"));
    }

    @Test
    void openAsksForTheLanguageAndRefusesAFileThatIsNoModel() throws Exception {
        // A file with two languages asks which one to use; choosing index 1, Swedish, shows the
        // Swedish title in the toolbar.
        File file = write("two.bmt", bmt("PROCESS_MODEL", true));
        open(file, false);
        answer(LanguageDialog.class, dialog -> {
            find(dialog, JList.class).get(0).setSelectedIndex(1);
            button(dialog, text("OptionPane.okButtonText")).doClick();
        });
        await(() -> frame.getTitle().equals("two.bmt - 2c8 Lite") && toolbar().getTitle().equals("Order"));

        AtomicReference<Object> message = new AtomicReference<>();
        // A file that is no model gives a message with the incompatible-file text and leaves the
        // current model and title as they were.
        open(write("broken.bmt", "no model"), false);
        answer(JOptionPane.class, pane -> {
            message.set(pane.getMessage());
            pane.setValue(JOptionPane.OK_OPTION);
        });
        await(() -> message.get() != null);
        assertEquals(text("DrawingBoard.incompatibleMessage"), message.get());
        assertEquals("two.bmt - 2c8 Lite", frame.getTitle());
    }

    /** An Open that is cancelled or fails keeps the current model as it was, to be edited and saved. */
    @Test
    void aCancelledOrFailedOpenKeepsTheCurrentModel() throws Exception {
        // This file has one language, so it opens without the language dialog and the test can
        // wait for it.
        File file = write("kept.bmt", bmt("GENERAL_MODEL", false));
        open(file, true);
        ModelingPage kept = call(LocalProgramTest::page);
        open(write("cancelled.bmt", bmt("PROCESS_MODEL", true)), false);
        answer(LanguageDialog.class, dialog -> button(dialog, text("OptionPane.cancelButtonText")).doClick()).get(10, TimeUnit.SECONDS);
        // The added edge points at vertices the file does not have, so loading fails after the
        // language is chosen and an error message is answered.
        open(write("unreadable.bmt", bmt("PROCESS_MODEL", true).replace("</model>", "<edge from=\"-1\" to=\"0\"/></model>")), false);
        answer(LanguageDialog.class, dialog -> button(dialog, text("OptionPane.okButtonText")).doClick());
        answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.OK_OPTION)).get(10, TimeUnit.SECONDS);
        assertEquals(kept, call(LocalProgramTest::page));

        // Saving afterwards writes the kept file with the new drawing and no Swedish language, so
        // nothing from the refused files got in.
        draw();
        key(KeyEvent.VK_S);
        await(() -> frame.getTitle().equals("kept.bmt - 2c8 Lite"));
        String saved = Files.readString(file.toPath());
        assertTrue(saved.contains("PROCESS") && !saved.contains("code=\"sv\""), saved);
    }

    /** A type that the profile does not allow but the program accepts is edited as general and saved as itself. */
    @Test
    void aModelOfATypeNotAllowedOpensAsGeneralAndIsSavedWithItsOwnType() throws Exception {
        // The profile allows only general and process models, so a product model opens as general.
        // Its file type is written back on save.
        File file = write("product.bmt", bmt("PRODUCT_MODEL", false));
        open(file, true);
        assertEquals("GENERAL_MODEL", model().getTypeID());

        draw();
        key(KeyEvent.VK_S);
        await(() -> frame.getTitle().equals("product.bmt - 2c8 Lite"));
        assertTrue(Files.readString(file.toPath()).contains("type=\"PRODUCT_MODEL\""));
        assertEquals("GENERAL_MODEL", model().getTypeID());
    }

    @Test
    void recentFilesAreNewestFirstKeptAcrossStartsAndCleared() throws Exception {
        // Entry 0 of the open menu is the Open command itself, so entries 1 and 2 are the recent
        // files: b, opened last, then a.
        File a = write("a.bmt", bmt("GENERAL_MODEL", false));
        File b = write("b.bmt", bmt("GENERAL_MODEL", false));
        open(a, true);
        open(b, true);
        List<String> recent = menu(text("DrawingBoard.open"));
        assertEquals(List.of("b", "a"), recent.subList(1, 3));

        restart();
        assertEquals(recent, menu(text("DrawingBoard.open")));
        // Properties files escape ':' as "\:", so a home path with a drive letter is stored that
        // way.
        String settings = Files.readString(home.resolve(".lite/1.0/roaming/settings.properties"));
        assertTrue(settings.contains("drawing-board.loadPath=" + home.toString().replace(":", "\\:")), settings);

        // After clearing, only the Open command is left.
        choose(text("DrawingBoard.open"), text("DrawingBoard.clear"));
        assertEquals(List.of(text("DrawingBoard.open") + "..."), menu(text("DrawingBoard.open")));
    }

    @Test
    void renamingInTheToolbarRenamesTheModel() throws Exception {
        // Entering a title in the toolbar field renames the model and marks it unsaved.
        rename("Sales");
        assertEquals("Sales", model().getTitle());
        assertEquals("2c8 Lite *", frame.getTitle());
    }

    /** A description written from the model's menu is an unsaved change, as a change of the drawing is. */
    @Test
    void anEditOfTheDescriptionsIsAnUnsavedChange() throws Exception {
        // The context menu is shown through the controller, taken as the first element of the
        // selected menu path and closed before the entry is clicked. This is all posted with
        // invokeLater because the click opens a dialog.
        SwingUtilities.invokeLater(() -> {
            DefaultModelingController controller = field(page(), ModelingPage.class, "controller");
            controller.showContextMenu(new Point(400, 300));
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            MenuSelectionManager.defaultManager().clearSelectedPath();
            find(menu, JMenuItem.class).stream().filter(item -> text("DrawingBoard.descriptions").equals(item.getText()))
                    .findFirst().get().doClick(0);
        });
        answer(DescriptionEditor.class, editor -> {
            find(editor, JTextPane.class).get(0).setText("Orders of a day");
            editor.close(true);
        });
        await(() -> frame.getTitle().equals("2c8 Lite *"));
    }

    /** New, Open and closing ask first: Cancel keeps all as it was, No drops the changes, Yes saves them. */
    @Test
    void theSaveQuestionCancelsDropsOrSaves() throws Exception {
        // The model is saved to a file first, so the title shows the file name and later checks
        // can read what was written.
        File file = home.resolve("question.bmt").toFile();
        answer(JFileChooser.class, chooser -> approve(chooser, file));
        key(KeyEvent.VK_S);
        await(() -> frame.getTitle().equals("question.bmt - 2c8 Lite"));
        rename("Unsaved");
        MTCompleteModel edited = model();

        // Cancel on New keeps the edited model and its unsaved mark; the sleep gives a wrong
        // action time to show before the checks.
        CompletableFuture<Void> replied = answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
        key(KeyEvent.VK_N);
        replied.get(10, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(edited, model());
        assertEquals("question.bmt - 2c8 Lite *", frame.getTitle());

        replied = answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
        // Cancel on exit leaves the frame showing.
        SwingUtilities.invokeLater(() -> driver().transition(UIState.Exit));
        replied.get(10, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertTrue(call(frame::isShowing));

        // A model opened through the shell, as Used in opens one, asks too.
        replied = answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.CANCEL_OPTION));
        SwingUtilities.invokeLater(() -> driver().open(edited));
        replied.get(10, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertTrue(call(() -> page().getComponent().getComponentCount() > 0));

        // Yes saves the renamed model into the file and then starts the new model.
        answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
        key(KeyEvent.VK_N);
        await(() -> frame.getTitle().equals("2c8 Lite") && model() != edited);
        assertTrue(Files.readString(file.toPath()).contains(">Unsaved<"));

        open(file, true);
        // No starts the new model without writing the rename.
        rename("Dropped");
        answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.NO_OPTION));
        key(KeyEvent.VK_N);
        await(() -> frame.getTitle().equals("2c8 Lite"));
        assertFalse(Files.readString(file.toPath()).contains("Dropped"));
    }

    /** A save that fails, as into a folder since removed, leaves the board usable and the changes unsaved. */
    @Test
    void aFailedSaveLeavesTheChangesUnsaved() throws Exception {
        // The file is opened and changed, and then its folder is deleted so the save cannot write.
        Path folder = Files.createDirectories(home.resolve("removed"));
        File file = Files.writeString(folder.resolve("product.bmt"), bmt("PRODUCT_MODEL", false)).toFile();
        open(file, true);
        draw();
        FileUtil.deltree(folder.toFile());
        key(KeyEvent.VK_S);
        // Flushes the event queue so the save posted by the key press has started before the test
        // polls the shell's busy count.
        call(() -> null);
        await(() -> !busy());
        assertEquals("product.bmt - 2c8 Lite *", frame.getTitle());
        assertEquals("GENERAL_MODEL", model().getTypeID());

        answer(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));
        // disposePanel, answered Yes, tries to save again, fails and reports false, so the board
        // is not closed.
        assertFalse(call(() -> board().disposePanel()).get(10, TimeUnit.SECONDS));
    }

    @Test
    void helpMenuOpensTheGuideSupportShortcutsLicenceAndAbout() throws Exception {
        // Entries 0 and 3 write the user guide and the licence into the documents folder under the
        // local app-data folder named by a system property.
        List<String> entries = List.of(text("DrawingBoard.manual"), text("DrawingBoard.support"), text("ShortcutsDialog.title"),
                text("LicenseInfo.LicenseAgreement"), text("DrawingBoard.about"));
        assertEquals(entries, menu(text("DrawingBoard.help")));

        choose(text("DrawingBoard.help"), entries.get(0));
        choose(text("DrawingBoard.help"), entries.get(3));
        File documents = new File(System.getProperty("2c8.appdata.local"), "documents");
        await(() -> new File(documents, "user-guide.html").isFile() && new File(documents, "license-agreement.html").isFile());

        AtomicReference<String> seen = new AtomicReference<>();
        // The support dialog's text fields name the log file, the roaming folder and the
        // extensions folder.
        answer(SupportDialog.class, dialog -> {
            seen.set(find(dialog, JTextField.class).stream().map(JTextField::getText).collect(Collectors.joining(" ")));
            dialog.dispose();
        });
        choose(text("DrawingBoard.help"), entries.get(1));
        await(() -> seen.get() != null);
        assertTrue(seen.get().contains("lite.log") && seen.get().contains("roaming") && seen.get().contains("ext"), seen.get());

        AtomicReference<Integer> rows = new AtomicReference<>();
        answer(ShortcutsDialog.class, dialog -> {
            rows.set(find(dialog, JTable.class).get(0).getRowCount());
            dialog.dispose();
        });
        choose(text("DrawingBoard.help"), entries.get(2));
        await(() -> rows.get() != null);
        // The shortcuts table has three rows more than the KeyboardShortcut values.
        assertEquals(3 + KeyboardShortcut.values().length, rows.get());

        seen.set(null);
        answer(AboutDialog.class, dialog -> {
            seen.set(find(dialog, JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining(" ")));
            dialog.dispose();
        });
        choose(text("DrawingBoard.help"), entries.get(4));
        await(() -> seen.get() != null);
        // The about dialog's labels include the version string.
        assertTrue(seen.get().contains("1.0.0"), seen.get());
    }

    @Test
    void theLastFoldersAreKeptAcrossStarts() throws Exception {
        // After a save into a subfolder and a restart, the chooser opens in that folder; the test
        // reads its folder and cancels.
        Path folder = Files.createDirectories(home.resolve("models"));
        File file = folder.resolve("kept.bmt").toFile();
        answer(JFileChooser.class, chooser -> approve(chooser, file));
        key(KeyEvent.VK_S);
        await(() -> frame.getTitle().equals("kept.bmt - 2c8 Lite"));

        restart();
        AtomicReference<File> directory = new AtomicReference<>();
        answer(JFileChooser.class, chooser -> {
            directory.set(chooser.getCurrentDirectory());
            chooser.cancelSelection();
        });
        draw();
        key(KeyEvent.VK_S);
        await(() -> directory.get() != null);
        assertEquals(folder.toFile(), directory.get());
    }

    /** Replies, on the event thread, to the next dialog that shows and is, or holds, one of the type. */
    private static <T> CompletableFuture<Void> answer(Class<T> type, Consumer<T> reply) {
        // A separate thread polls the showing JDialogs for one that is of the type or holds a
        // component of it, such as a JOptionPane or JFileChooser inside its dialog. It runs the
        // reply on the event thread and then completes the future. Tests that must know the reply
        // has run wait on it with a timeout.
        CompletableFuture<Void> replied = new CompletableFuture<>();
        new Thread(() -> {
            try {
                AtomicReference<T> target = new AtomicReference<>();
                await(() -> {
                    Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                            .flatMap(w -> type.isInstance(w) ? Stream.of(type.cast(w)) : find(w, type).stream())
                            .findFirst().ifPresent(target::set);
                    return target.get() != null;
                });
                SwingUtilities.invokeAndWait(() -> reply.accept(target.get()));
                replied.complete(null);
            } catch (Exception ex) {
                replied.completeExceptionally(ex);
            }
        }).start();
        return replied;
    }

    /**
     * Selecting and approving the file is what the user's pick and OK would do.
     */
    private static void approve(JFileChooser chooser, File file) {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
    }

    private static JButton button(Container root, String text) {
        // The first button with exactly that text; Optional.get throws when there is none.
        return find(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static LocalDrawingBoard board() {
        // The content pane's first child if it is a LocalDrawingBoard, otherwise null, as while a
        // restart replaces the board.
        Component board = frame.getContentPane().getComponentCount() == 0 ? null : frame.getContentPane().getComponent(0);
        return board instanceof LocalDrawingBoard ? (LocalDrawingBoard) board : null;
    }

    private static DrawingBoardToolbar toolbar() {
        // The first toolbar inside the current board.
        return find(board(), DrawingBoardToolbar.class).get(0);
    }

    private static ModelingPage page() {
        try {
            // getCurrentPage is private on DrawingBoard and is called reflectively; with no board
            // the answer is null, which the awaits use as "not ready".
            Method method = DrawingBoard.class.getDeclaredMethod("getCurrentPage");
            method.setAccessible(true);
            return board() == null ? null : (ModelingPage) method.invoke(board());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static MTCompleteModel model() {
        // The model shown on the current page.
        return page().getContent();
    }

    private static UIStateDriver driver() {
        // The board's private UI-state driver, used to move to the exit and drawing states and to
        // open a model as the shell would.
        return field(board(), LocalDrawingBoard.class, "uiState");
    }

    /** Presses Ctrl and the key through the board's window-wide bindings. */
    private static void key(int code) {
        // The action bound to Ctrl plus the key in the toolbar's WHEN_IN_FOCUSED_WINDOW map is run
        // directly, so focus does not matter. It is posted with invokeLater so a modal dialog it
        // opens cannot block the test thread.
        SwingUtilities.invokeLater(() -> {
            KeyStroke stroke = KeyStroke.getKeyStroke(code, InputEvent.CTRL_DOWN_MASK);
            Object name = toolbar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(stroke);
            toolbar().getActionMap().get(name).actionPerformed(new ActionEvent(toolbar(), ActionEvent.ACTION_PERFORMED, null));
        });
    }

    /** The entries of the root's menu, as it shows when clicked. */
    private static List<String> menu(String root) throws Exception {
        // doClick shows the popup, which is the first element of the selected menu path; clearing
        // the path closes it. The texts come from every menu item inside, nested ones included.
        return call(() -> {
            button(toolbar(), root).doClick();
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return find((JPopupMenu) path[0], JMenuItem.class).stream().map(JMenuItem::getText).collect(Collectors.toList());
        });
    }

    private static void choose(String root, String entry) throws Exception {
        // Posted because the entry may open a modal dialog. The call afterwards returns once the
        // click has run, or once its dialog's modal loop processes the queued task.
        SwingUtilities.invokeLater(() -> {
            button(toolbar(), root).doClick();
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            MenuSelectionManager.defaultManager().clearSelectedPath();
            find(menu, JMenuItem.class).stream().filter(item -> entry.equals(item.getText())).findFirst().get().doClick(0);
        });
        call(() -> null);
    }

    private static void rename(String title) throws Exception {
        // postActionEvent fires the field's action as Enter would, so the toolbar applies the
        // title.
        call(() -> {
            JTextField field = find(toolbar(), JTextField.class).get(0);
            field.setText(title);
            field.postActionEvent();
            return null;
        });
    }

    /** Places a symbol as the palette and a click in the model do. */
    private static void draw() throws Exception {
        call(() -> {
            // placeSymbol picks the PROCESS variant as the palette does, and placeSymbolAt drops
            // it at (100,100) in the model.
            DefaultModelingController controller = field(page(), ModelingPage.class, "controller");
            controller.placeSymbol(RepositoryConfigurationManager.instance().findVariant("PROCESS", "PROCESS"));
            controller.placeSymbolAt(new Point(100, 100));
            return null;
        });
        // The naming bubble opens at the new symbol; Enter names it.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SymbolBubbleEditor && w.isShowing()));
        call(() -> {
            Window bubble = Arrays.stream(Window.getWindows()).filter(w -> w instanceof SymbolBubbleEditor && w.isShowing())
                    .findFirst().get();
            JTextField name = find(bubble, JTextField.class).get(0);
            name.setText("Process");
            name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        await(() -> frame.getTitle().endsWith(" *"));
    }

    /** A .bmt file with one empty model of the type, in English and maybe in Swedish. */
    private static String bmt(String type, boolean swedish) {
        // A minimal export with model uuid m1 in the EDITABLE state, titled "Orders" in English
        // and "Order" in Swedish. The open test checks the Swedish title in the toolbar.
        return "<modeling-tool-export version=\"1\"><language code=\"en\" default=\"true\" title=\"English\"/>"
                + (swedish ? "<language code=\"sv\" default=\"false\" title=\"Svenska\"/>" : "")
                + "<model reference=\"m1\" state=\"EDITABLE\" type=\"" + type + "\" uuid=\"m1\"><title lang=\"en\">Orders</title>"
                + (swedish ? "<title lang=\"sv\">Order</title>" : "") + "</model></modeling-tool-export>";
    }

    private static File write(String name, String content) throws Exception {
        // Files go straight into the temporary home; names are reused only where a test means to
        // overwrite.
        return Files.writeString(home.resolve(name), content).toFile();
    }

    /** Opens the file with Ctrl+O, waiting for it when no dialog follows. */
    private static void open(File file, boolean waitForIt) throws Exception {
        // The old page is taken first so the wait can tell the new page apart. The chooser answer
        // is armed before Ctrl+O posts the open.
        ModelingPage old = call(LocalProgramTest::page);
        answer(JFileChooser.class, chooser -> approve(chooser, file));
        key(KeyEvent.VK_O);
        if (waitForIt) {
            // The title names the file before the page of its model is shown.
            await(() -> frame.getTitle().equals(file.getName() + " - 2c8 Lite") && page() != old);
        }
    }

    /** Leaves the board and shows a new one, as a new start of the program would. */
    private static void restart() throws Exception {
        // Moving the driver to the LocalDrawing state builds a new board. The wait ends when a
        // different board with a page is in the frame.
        LocalDrawingBoard old = board();
        SwingUtilities.invokeLater(() -> driver().transition(UIState.LocalDrawing));
        await(() -> board() != old && page() != null);
    }
}
