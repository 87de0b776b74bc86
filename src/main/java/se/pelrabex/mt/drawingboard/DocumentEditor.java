/*
 * Shows a form for a document's title and either a link or its own text, chosen by two radio
 * buttons. The starting choice comes from the content source, where MANAGED means text.
 * updateEnabled keeps only the chosen field editable. In editable mode, confirming writes the
 * title, source and content for the language, records the translated flag and calls saveChanges.
 * The open button resolves a link without a scheme against the first document root and hands it to
 * the desktop browser.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Edits a document in the content language: its title, and either a link (an address, or a path
 * under the repository's document root) or a text of its own. In a language other than the
 * default one it can be marked translated. OK writes the fields into the document and calls
 * saveChanges(); read-only, it only lets the link be opened.
 */
public abstract class DocumentEditor extends UIPopup {

    /**
     * The content source that means the content is the document's own text; any other source is
     * shown as a link.
     */
    private static final String MANAGED = "MANAGED";

    private final MTDocument document;
    private final boolean editable;
    private final List<MTVariable> roots;
    private final MTLanguage language;
    private final JTextField title;
    private final JRadioButton linkChoice;
    private final JTextField link;
    private final JTextArea text;
    private final JCheckBox translatedBox;
    /**
     * Starts as the stored flag and is replaced on confirm. Being volatile makes the confirmed
     * value visible to reads from other threads.
     */
    private volatile boolean translated;

    public DocumentEditor(Frame owner, MTDocument document, boolean editable, List<MTVariable> roots,
            MTLanguage language) {
        super(owner, editable, !editable);
        this.document = document;
        this.editable = editable;
        this.roots = roots;
        this.language = language;
        this.translated = document.isTranslated(language);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        boolean managed = MANAGED.equals(document.getContentSource());
        title = new JTextField(document.getTitle());
        linkChoice = new JRadioButton(bundle.getString("DocumentEditor.link"), !managed);
        JRadioButton textChoice = new JRadioButton(bundle.getString("DocumentEditor.text"), managed);
        ButtonGroup group = new ButtonGroup();
        group.add(linkChoice);
        group.add(textChoice);
        // Only the field of the current choice gets the content; the other field starts empty.
        link = new JTextField(managed ? "" : document.getContent());
        text = new JTextArea(managed ? document.getContent() : "", 6, 30);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JButton open = new JButton(bundle.getString("DrawingBoard.open..."));
        open.addActionListener(e -> open(link.getText()));
        translatedBox = new JCheckBox(bundle.getString("DescriptionEditor.translated"), translated);

        JPanel form = new JPanel(new MigLayout("insets 4 0 4 0", "[][360!, fill][]"));
        form.setOpaque(false);
        JLabel heading = new JLabel(bundle.getString(document.getID() == 0 ? "DrawingBoard.newlink" : "DrawingBoard.documents"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        form.add(heading, "span, wrap");
        form.add(new JLabel(bundle.getString("DocumentEditor.title")));
        form.add(title, "span, wrap");
        form.add(linkChoice);
        form.add(link);
        form.add(open, "wrap");
        form.add(textChoice, "top");
        form.add(new JScrollPane(text), "span, wrap");
        if (!language.isDefaultLanguage()) {
            form.add(translatedBox, "skip, span, wrap");
        }
        add(form, BorderLayout.CENTER);
        title.setEditable(editable);
        linkChoice.setEnabled(editable);
        textChoice.setEnabled(editable);
        translatedBox.setEnabled(editable);
        // Fires on both select and deselect, so switching to text also updates the fields, because
        // the group deselects the link button.
        linkChoice.addItemListener(e -> updateEnabled());
        updateEnabled();
    }

    private void updateEnabled() {
        link.setEditable(editable && linkChoice.isSelected());
        text.setEditable(editable && !linkChoice.isSelected());
        // For a link the text area is disabled, while the link field is only made read-only when
        // not editable, so it still shows its value and the open button still reads it.
        text.setEnabled(!linkChoice.isSelected());
    }

    abstract void saveChanges();

    /** Whether the document is marked translated in the content language (as confirmed). */
    public boolean isTranslated() {
        return translated;
    }

    /** A title and a link or text are needed. */
    @Override
    protected boolean isInputValid() {
        // The title and the chosen field must both be non-blank after trimming; the other field is
        // ignored.
        return !title.getText().trim().isEmpty() && !content().trim().isEmpty();
    }

    private String content() {
        // A link is trimmed, but text is kept as typed, including surrounding blanks.
        return linkChoice.isSelected() ? link.getText().trim() : text.getText();
    }

    @Override
    protected void onConfirm() {
        // A read-only confirm changes nothing and does not call saveChanges.
        if (!editable) {
            return;
        }
        document.setTitle(language, title.getText().trim());
        if (linkChoice.isSelected()) {
            // Switching from text to link turns MANAGED into EXTERNAL. An existing source that is
            // not MANAGED is kept as it is.
            document.setContentSource(MANAGED.equals(document.getContentSource()) ? "EXTERNAL" : document.getContentSource());
        } else {
            document.setContentSource(MANAGED);
        }
        document.setContent(language, content());
        // In the default language the flag is always false, whatever the hidden box holds.
        translated = !language.isDefaultLanguage() && translatedBox.isSelected();
        saveChanges();
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }

    /** Opens the link in the browser; a link without a scheme is a path under the document root. */
    private void open(String target) {
        target = target.trim();
        if (target.isEmpty()) {
            return;
        }
        try {
            if (!target.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
                // Without roots, the path resolves against the working directory as a file URI.
                // Otherwise the first root's value is prefixed as it is, with no separator added.
                target = roots.isEmpty() ? new File(target).toURI().toString() : roots.get(0).getValue() + target;
            }
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(target.replace(" ", "%20")));
            } else {
                Logger.getLogger(DocumentEditor.class.getName()).log(Level.WARNING, "No browser to open {0}", target);
            }
        } catch (Exception ex) {
            // Any failure, including a bad URI or a browser error, is only logged.
            Logger.getLogger(DocumentEditor.class.getName()).log(Level.WARNING, "Cannot open " + target, ex);
        }
    }
}
