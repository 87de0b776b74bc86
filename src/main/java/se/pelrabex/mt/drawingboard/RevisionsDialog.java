/*
 * Fills a list with the revisions that RevisionsModel holds, labelling each from the
 * RevisionsDialog.revision pattern with its revision number and the workflow state of its model.
 * Open is enabled only for a selected entry other than the shown one; pressing it disposes the
 * dialog and then passes the selection to opener. The caller places the dialog, which only packs
 * itself.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.workflow.WorkflowTransitionPopup;

/**
 * The version history of a model: its revisions with their workflow states, the shown one marked.
 * Open hands the chosen revision to the opener.
 */
public class RevisionsDialog extends UIDialog {

    public RevisionsDialog(Frame owner, RevisionsModel revisions, MTRevisionInfo shown,
            Consumer<MTRevisionInfo> opener) {
        super(owner, true);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        setTitle(MessageFormat.format(bundle.getString("RevisionsDialog.title"), revisions.getModel().getTitle()));
        // Closing from the title bar disposes the dialog without calling opener.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JList<MTRevisionInfo> list = new JList<>(revisions.getRevisions().toArray(new MTRevisionInfo[0]));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
                    boolean focused) {
                MTRevisionInfo revision = (MTRevisionInfo) value;
                // findModel may return null, and then the state part of the label is empty.
                MTModel model = revisions.findModel(revision);
                String text = MessageFormat.format(bundle.getString("RevisionsDialog.revision"), revision.getRevision(),
                        model == null ? "" : WorkflowTransitionPopup.name(model.getWorkflowState()));
                // The shown entry is recognised by getID, not by object identity, and gets the
                // RevisionsDialog.shown suffix.
                return super.getListCellRendererComponent(l, revision.getID() == shown.getID()
                        ? text + " " + bundle.getString("RevisionsDialog.shown") : text, index, selected, focused);
            }
        });
        JButton open = new JButton(bundle.getString("RevisionsDialog.open"));
        open.setEnabled(false);
        // Checked again on every selection change: selecting the shown entry disables Open, so a
        // revision already on screen is never reopened.
        list.addListSelectionListener(e -> open.setEnabled(list.getSelectedValue() != null
                && list.getSelectedValue().getID() != shown.getID()));
        open.addActionListener(e -> {
            // The dialog is disposed before opener runs, so whatever opener opens appears after
            // the dialog is gone.
            dispose();
            opener.accept(list.getSelectedValue());
        });
        // The button text comes from the EditLockDialog.close key.
        JButton close = new JButton(bundle.getString("EditLockDialog.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(open);
        buttons.add(close);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(scroll, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
