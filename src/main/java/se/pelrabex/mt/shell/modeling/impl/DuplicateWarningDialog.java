package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Asks what to do with a name that another symbol of the same type already has.
 */
public final class DuplicateWarningDialog {

    private DuplicateWarningDialog() {
    }

    /**
     * Modal, on the event thread. JOptionPane.OK_OPTION: use the existing symbol; NO_OPTION: keep
     * the new name; anything else: cancel.
     */
    public static int showDialog(Component parent) {
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        Object[] options = {bundle.getString("DuplicateWarningDialog.useExisting"),
            bundle.getString("DuplicateWarningDialog.keepNew"), bundle.getString("DuplicateWarningDialog.cancel")};
        return JOptionPane.showOptionDialog(parent, bundle.getString("DuplicateWarningDialog.message"),
                bundle.getString("DuplicateWarningDialog.title"), JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[0]);
    }
}
