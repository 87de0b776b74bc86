/*
 * Shows a bold heading over one link button per document, each carrying the document's title and
 * icon. A click closes the popup and then calls openDocument with that document. The popup has no
 * confirm, cancel or hide behavior of its own.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.ui.buttons.UILinkButton;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the documents of a symbol as links; a click closes the list and opens the document.
 */
public abstract class DocumentPopup extends UIPopup {

    public DocumentPopup(List<Document> documents) {
        super(false, true);
        JLabel title = new JLabel(LanguageManager.getInstance().getLanguageBundle().getString("DrawingBoard.documents"));
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        add(title, BorderLayout.NORTH);
        JPanel list = new JPanel();
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (Document document : documents) {
            UILinkButton link = new UILinkButton(document.getTitle());
            link.setIcon(new HiDpiIcon(document.getIcon()));
            link.addActionListener(e -> {
                // Closes before opening, so the list is gone when openDocument runs. The lambda
                // captures the document of its own loop pass.
                close(false);
                openDocument(document);
            });
            list.add(link);
        }
        add(list, BorderLayout.CENTER);
    }

    /**
     * Called after the popup closed, on the event dispatch thread that delivered the click.
     */
    public abstract void openDocument(Document document);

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
