/*
 * Wraps the given text in a non-editable editor pane inside a 480 by 360 scroll pane, choosing the
 * content type from how the text begins.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Shows the text of a managed (internal) document, read-only: HTML as formatted text, anything
 * else as it is.
 */
public class InternalDocumentEditor extends UIPopup {

    public InternalDocumentEditor(Services services, String content) {
        super(services.getShell().getShellFrame(), false, true);
        // Leading blanks and case are ignored, so "  <HTML><body>" counts as HTML, while text that
        // opens with "<!DOCTYPE" is shown as plain text.
        boolean html = content.trim().toLowerCase().startsWith("<html");
        JEditorPane view = new JEditorPane(html ? "text/html" : "text/plain", content);
        view.setEditable(false);
        // Placing the caret at 0 opens the view scrolled to the top.
        view.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(view);
        scroll.setPreferredSize(new Dimension(480, 360));
        add(scroll, BorderLayout.CENTER);
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
