/*
 * Builds a single-selection list of the given languages with the first one preselected, plus OK
 * and Cancel buttons. OK, Enter (OK is the default button) and a double click all go through
 * choose, which records success before disposing, while Cancel only disposes. After the dialog
 * closes, callers read getExitStatus and, when it is 0, getSelectedLanguage.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Asks which of a file's languages to open it in. The exit status is 0 once a language is chosen,
 * 1 when the dialog is cancelled or closed.
 */
public class LanguageDialog extends UIDialog {

    private final JList<MTLanguage> list;
    /**
     * Stays 1 unless choose runs while something is selected.
     */
    private int exitStatus = 1;

    public LanguageDialog(JFrame parent, List<MTLanguage> languages) {
        super(parent, true);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        setTitle(bundle.getString("LanguageDialog.title"));
        list = new JList<>(languages.toArray(new MTLanguage[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(((MTLanguage) value).getTitle());
            }
        });
        // With an empty list there is no index 0, so nothing is selected, choose never succeeds
        // and only Cancel can close the dialog.
        list.setSelectedIndex(0);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the second click of a double click chooses, and it takes the row the first
                // click selected.
                if (e.getClickCount() == 2) {
                    choose();
                }
            }
        });
        JButton ok = new JButton(bundle.getString("OptionPane.okButtonText"));
        ok.addActionListener(e -> choose());
        JButton cancel = new JButton(bundle.getString("OptionPane.cancelButtonText"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        content.add(new JLabel(bundle.getString("LanguageDialog.message")), BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(parent);
    }

    private void choose() {
        // With no selection, the dialog stays open and the status stays 1.
        if (list.getSelectedValue() != null) {
            exitStatus = 0;
            dispose();
        }
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public MTLanguage getSelectedLanguage() {
        // Reads the list directly, so after a cancel it still returns the preselected language;
        // check getExitStatus first.
        return list.getSelectedValue();
    }
}
