package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Tells who holds the model's edit lock, and lets the signed-in user take a free lock or release
 * the own one.
 */
public class EditLockDialog extends UIDialog {

    private final LockState state;
    private final ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
    private final JLabel message = new JLabel();
    private final JButton toggle = new JButton();
    private boolean mine;

    public EditLockDialog(LockState state, JFrame parent) {
        super(parent, true);
        this.state = state;
        setTitle(bundle.getString("ToolbarActions.lockModel"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        message.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        add(message, BorderLayout.CENTER);
        toggle.addActionListener(e -> {
            if (!state.setLocked(!mine)) {
                JOptionPane.showMessageDialog(this, bundle.getString("EditLockDialog.taken"));
            }
            refresh();
        });
        JButton close = new JButton(bundle.getString("EditLockDialog.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(toggle);
        buttons.add(close);
        add(buttons, BorderLayout.SOUTH);
        refresh();
    }

    private void refresh() {
        MTUserHeader holder = state.getHolder();
        mine = state.isMine(holder);
        message.setText(holder == null ? bundle.getString("EditLockDialog.free") : mine
                ? bundle.getString("EditLockDialog.mine")
                : MessageFormat.format(bundle.getString("EditLockDialog.other"), holder.getFullName()));
        toggle.setText(bundle.getString(mine ? "EditLockDialog.unlock" : "EditLockDialog.lock"));
        toggle.setEnabled(holder == null || mine);
        pack();
    }
}
