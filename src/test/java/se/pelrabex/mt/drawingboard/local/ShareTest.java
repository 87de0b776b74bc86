package se.pelrabex.mt.drawingboard.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;
import static se.pelrabex.mt.drawingboard.SwingLookup.call;
import static se.pelrabex.mt.drawingboard.SwingLookup.find;
import static se.pelrabex.mt.drawingboard.SwingLookup.text;

import galvovan.Main;
import galvovan.language.LanguageManager;
import galvovan.language.LanguageManager.ApplicationLanguage;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.mt.drawingboard.DrawingBoard;
import se.pelrabex.mt.drawingboard.FileSharer;
import se.pelrabex.mt.drawingboard.MainFrame;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;

/** Sharing and Save As on the local board of the program as Main starts it, with a model of two symbols. */
class ShareTest {

    @TempDir
    static Path home;
    private static MainFrame frame;
    /** The share menu's name, as the board shows it in the language it started in. */
    private static String shareRoot;

    @BeforeAll
    static void startAndOpenAModel() throws Exception {
        System.setProperty("user.home", home.toString());
        Main.main(new String[0]);
        await(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof MainFrame && f.isShowing()));
        frame = (MainFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainFrame).findFirst().get();
        await(() -> page() != null);
        shareRoot = text("DrawingBoard.send");
        open(Files.writeString(home.resolve("orders.bmt"), "<modeling-tool-export version=\"1\">"
                + "<language code=\"en\" default=\"true\" title=\"English\"/>" + symbol("s1", "INTERESTED_PARTY", "Customer",
                "<attribute type=\"f21aef69-9772-49bd-b6c1-4f3e55fc3887\"><data lang=\"en\">&lt;p&gt;Buys goods.&lt;/p&gt;</data></attribute>")
                + symbol("s2", "ACTIVITY", "Deliver", "") + "<model reference=\"m1\" state=\"EDITABLE\" type=\"GENERAL_MODEL\" uuid=\"m1\">"
                + "<title lang=\"en\">Orders</title>" + vertex("s1", 40) + vertex("s2", 220) + "</model></modeling-tool-export>").toFile());
    }

    @Test
    void imageIsOfferedForSaving() throws Exception {
        assertEquals("\u0089PNG", magic(share(text("DrawingBoard.image"), "shared", ".png")));
    }

    @Test
    void exportFileIsOfferedAndOpensAgain() throws Exception {
        File file = share(text("DrawingBoard.exportFile"), "exported", ".bmt");
        open(file);
        assertEquals(List.of("Customer", "Deliver"), call(() -> page().getContent().getVertices().stream()
                .map(v -> v.getSymbol().getTitle()).toList()));
        assertEquals("Orders", call(() -> page().getContent().getTitle()));
    }

    /** The busy indicator shows while the report is made; in Swedish the headings come from the Swedish profile. */
    @Test
    void reportsHoldTheTitleAndTheSymbolsDescriptions() throws Exception {
        List<String> busy = new ArrayList<>();
        call(() -> {
            frame.getGlassPane().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentShown(ComponentEvent e) {
                    busy.add("on");
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    busy.add("off");
                }
            });
            return null;
        });
        File pdf = share(text("DrawingBoard.pdfReport"), "report", ".pdf");
        await(() -> busy.size() == 2);
        assertEquals(List.of("on", "off"), busy);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Model report") && text.contains("Orders") && text.contains("Buys goods."), text);
        }

        String wordReport = text("DrawingBoard.wordReport");
        ApplicationLanguage english = LanguageManager.getInstance().getCurrentLanguage();
        LanguageManager.getInstance().setCurrentLanguage(Arrays.stream(LanguageManager.getInstance().getInstalledLanguages())
                .filter(l -> l.getISOName().equals("sv")).findFirst().get());
        try {
            File docx = share(wordReport, "report", ".docx");
            try (XWPFDocument document = new XWPFDocument(new FileInputStream(docx))) {
                String text = new XWPFWordExtractor(document).getText();
                assertTrue(text.contains("Modellrapport") && text.contains("Orders") && text.contains("Buys goods."), text);
            }
        } finally {
            LanguageManager.getInstance().setCurrentLanguage(english);
        }
    }

    @Test
    void saveAsWritesTheFiltersFormatUnderItsExtensionAndOverwritesOnlyWhenAllowed() throws Exception {
        assertEquals("\u0089PNG", magic(saveAs(1, "plan", "plan.png")));
        assertEquals("%PDF", magic(saveAs(2, "Plan.PDF", "Plan.PDF")));
        assertEquals("PK\u0003\u0004", magic(saveAs(3, "plan.png", "plan.png.docx")));

        Files.writeString(home.resolve("plan.png"), "old");
        AtomicReference<Object> asked = new AtomicReference<>();
        answer(JFileChooser.class, chooser -> approve(chooser, 1, "plan"));
        answer(JOptionPane.class, pane -> {
            asked.set(pane.getMessage());
            pane.setValue(JOptionPane.NO_OPTION);
        });
        choose(text("DrawingBoard.save"), text("DrawingBoard.saveAs") + "...");
        await(() -> asked.get() != null);
        Thread.sleep(500);
        assertEquals(text("DrawingBoard.overwriteMessage"), asked.get());
        assertEquals("old", Files.readString(home.resolve("plan.png")));
    }

    @Test
    void printedPageIsWrittenAsPdfAndOffered() throws Exception {
        File file = home.resolve("printed.pdf").toFile();
        answer(JFileChooser.class, chooser -> approve(chooser, -1, "printed"));
        ModelingPage page = call(ShareTest::page);
        new FileSharer(frame).sharePrinted(frame, page, ExtensionFramework.getService(PrintService.class));
        await(file::isFile);
        Thread.sleep(300);
        assertEquals("%PDF", magic(file));
    }

    /** Chooses the share entry and saves what it offers under the name; returns the file written. */
    private static File share(String entry, String name, String extension) throws Exception {
        File file = home.resolve(name + extension).toFile();
        file.delete();
        answer(JFileChooser.class, chooser -> approve(chooser, -1, name));
        choose(shareRoot, entry);
        await(file::isFile);
        Thread.sleep(300);
        return file;
    }

    private static File saveAs(int filter, String name, String written) throws Exception {
        File file = home.resolve(written).toFile();
        answer(JFileChooser.class, chooser -> approve(chooser, filter, name));
        choose(text("DrawingBoard.save"), text("DrawingBoard.saveAs") + "...");
        await(file::isFile);
        Thread.sleep(300);
        return file;
    }

    private static String magic(File file) throws Exception {
        return new String(Arrays.copyOf(Files.readAllBytes(file.toPath()), 4), "ISO-8859-1");
    }

    /** Approves the name in the home folder, under the filter of that index (-1: the one shown). */
    private static void approve(JFileChooser chooser, int filter, String name) {
        if (filter >= 0) {
            chooser.setFileFilter(chooser.getChoosableFileFilters()[filter]);
        }
        chooser.setSelectedFile(home.resolve(name).toFile());
        chooser.approveSelection();
    }

    private static void open(File file) throws Exception {
        ModelingPage old = call(ShareTest::page);
        answer(JFileChooser.class, chooser -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        choose(text("DrawingBoard.open"), text("DrawingBoard.open") + "...");
        await(() -> page() != old && page() != null);
    }

    private static String symbol(String id, String type, String title, String attributes) {
        return "<symbol reference=\"" + id + "\" type=\"" + type + "\" uuid=\"" + id + "\" variant=\"" + type + "\"><title lang=\"en\">"
                + title + "</title>" + attributes + "</symbol>";
    }

    private static String vertex(String symbol, int x) {
        return "<vertex centerLabel=\"false\" font=\"Dialog\" fontSize=\"12\" fontStyle=\"0\" frozen=\"false\" height=\"60\" holder=\"false\""
                + " layer=\"BASE\" lockedProportions=\"false\" showLabel=\"true\" symbol=\"" + symbol + "\" width=\"120\" x=\"" + x + "\" y=\"40\"/>";
    }

    private static ModelingPage page() {
        try {
            Component board = frame.getContentPane().getComponentCount() == 0 ? null : frame.getContentPane().getComponent(0);
            Method method = DrawingBoard.class.getDeclaredMethod("getCurrentPage");
            method.setAccessible(true);
            return board instanceof LocalDrawingBoard ? (ModelingPage) method.invoke(board) : null;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void choose(String root, String entry) throws Exception {
        SwingUtilities.invokeLater(() -> {
            find(frame, AbstractButton.class).stream().filter(b -> root.equals(b.getText())).findFirst().get().doClick();
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            MenuSelectionManager.defaultManager().clearSelectedPath();
            find(menu, JMenuItem.class).stream().filter(item -> entry.equals(item.getText())).findFirst().get().doClick(0);
        });
        call(() -> null);
    }

    /** Replies, on the event thread, to the next dialog that shows and is, or holds, one of the type. */
    private static <T> void answer(Class<T> type, Consumer<T> reply) {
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
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }).start();
    }
}
