/*
 * Builds one rich-text page per description type, shown in tabs or alone when there is only one.
 * Each page has a footer for the translated check box and for the other languages already
 * translated. Subclasses supply the text and flags through getContent and isTranslated during
 * construction. On confirm, each page is compared with its starting HTML and flag, and only the
 * changed descriptions reach save, keyed by type UUID.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Edits the rich-text descriptions of a symbol or model in the content language, one tab per
 * description type (a TEXT symbol edits only its text). In a language other than the default one
 * each text can be marked translated. Read-only, it has no OK button and saves nothing.
 */
public abstract class DescriptionEditor extends UIPopup {

    /**
     * Insertion order keeps onConfirm in tab order.
     */
    private final Map<MTAttributeType, Page> pages = new LinkedHashMap<>();

    public DescriptionEditor(Services services, boolean editable, List<MTAttributeType> descriptions,
            boolean isTextObject) {
        super(services.getShell().getShellFrame(), editable, !editable);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        MTStore store = services.getStore();
        MTLanguage language = store.getCurrentLanguage();
        // A text object keeps only the first type, so three types give one page. Zero or one type
        // passes through unchanged.
        List<MTAttributeType> shown = isTextObject && descriptions.size() > 1 ? descriptions.subList(0, 1) : descriptions;
        JTabbedPane tabs = new JTabbedPane();
        for (MTAttributeType type : shown) {
            // getContent and isTranslated run inside this constructor, before any subclass
            // constructor body, so they can rely only on state that is already set by then.
            Page page = new Page(getContent(type), editable);
            // Remembered so that a change of the flag alone counts as an edit.
            page.originalTranslated = isTranslated(type);
            JPanel foot = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // The check box exists only outside the default language; otherwise page.translated
            // stays null.
            if (!language.isDefaultLanguage()) {
                page.translated = new JCheckBox(bundle.getString("DescriptionEditor.translated"), isTranslated(type));
                page.translated.setEnabled(editable);
                foot.add(page.translated);
            }
            // Collects the titles of the other current languages where this type counts as
            // translated, for example "English, German". An empty result adds no label.
            String others = store.getCurrentLanguages().stream()
                    .filter(other -> !other.equals(language) && isTranslated(type, other))
                    .map(MTLanguage::getTitle).collect(Collectors.joining(", "));
            if (!others.isEmpty()) {
                foot.add(new JLabel(String.format(bundle.getString("DescriptionEditor.translatedInto"), others)));
            }
            page.panel.add(foot, BorderLayout.SOUTH);
            pages.put(type, page);
            tabs.addTab(type.getName(), page.panel);
        }
        JLabel title = new JLabel(bundle.getString("DrawingBoard.descriptions") + " (" + language.getTitle() + ")");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        add(title, BorderLayout.NORTH);
        // A single page is shown without tabs; zero or several pages use the tab pane.
        JComponent body = pages.size() == 1 ? pages.values().iterator().next().panel : tabs;
        body.setPreferredSize(isTextObject ? new Dimension(420, 240) : new Dimension(560, 360));
        add(body, BorderLayout.CENTER);
    }

    /**
     * Receives only changed descriptions and is never called with an empty map.
     */
    abstract void save(Map<String, DescriptionModel> contentMap);

    abstract String getContent(MTAttributeType type);

    abstract boolean isTranslated(MTAttributeType type, MTLanguage language);

    abstract boolean isTranslated(MTAttributeType type);

    /** Hands on the descriptions that changed, keyed by their type's UUID. */
    @Override
    protected void onConfirm() {
        Map<String, DescriptionModel> changed = new LinkedHashMap<>();
        pages.forEach((type, page) -> {
            // Without a check box the flag is asked for again, so it matches the remembered flag
            // unless isTranslated now answers differently.
            boolean translated = page.translated != null ? page.translated.isSelected() : isTranslated(type);
            // The baseline is the HTML read back after setText, so the kit's own reformatting does
            // not count as an edit. The saved text comes from getText, which turns blank text into
            // "".
            if (!page.editor.getText().equals(page.original) || translated != page.originalTranslated) {
                changed.put(type.getUUID(), new DescriptionModel(page.getText(), translated));
            }
        });
        if (!changed.isEmpty()) {
            save(changed);
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }

    /**
     * Holds one tab's panel, its HTML editor, a bold, italic and underline bar when editable, and
     * the starting state that onConfirm compares against.
     */
    private static final class Page {

        final JPanel panel = new JPanel(new BorderLayout(0, 4));
        final JTextPane editor = new JTextPane();
        final String original;
        boolean originalTranslated;
        JCheckBox translated;

        Page(String content, boolean editable) {
            editor.setEditorKit(new HTMLEditorKit());
            editor.setText(content);
            editor.setEditable(editable);
            editor.setCaretPosition(0);
            original = editor.getText();
            if (editable) {
                JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
                tools.add(tool(new StyledEditorKit.BoldAction(), "B", Font.BOLD));
                tools.add(tool(new StyledEditorKit.ItalicAction(), "I", Font.ITALIC));
                tools.add(tool(new StyledEditorKit.UnderlineAction(), "U", Font.PLAIN));
                panel.add(tools, BorderLayout.NORTH);
            }
            panel.add(new JScrollPane(editor), BorderLayout.CENTER);
        }

        private JButton tool(Action action, String text, int style) {
            JButton button = new JButton(action);
            button.setText(text);
            button.setFont(button.getFont().deriveFont(style));
            // Not focusable, so a click leaves focus and the selection in the editor that the
            // styled action works on.
            button.setFocusable(false);
            return button;
        }

        /** The HTML, or "" when no text is left. */
        String getText() {
            try {
                String plain = editor.getDocument().getText(0, editor.getDocument().getLength());
                // Tests the plain text, because an empty HTML document still contains tags.
                // Whitespace-only text also counts as empty.
                return plain.trim().isEmpty() ? "" : editor.getText();
            } catch (BadLocationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
