package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.LanguageManager;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Asks before renaming a symbol that stands in other models too: the new name shows in all of them.
 */
public final class ExistInOtherModelsWarningDialog {

    private ExistInOtherModelsWarningDialog() {
    }

    /** Modal, on the event thread; JOptionPane.OK_OPTION renames. */
    public static int showDialog(Component parent) {
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        return JOptionPane.showConfirmDialog(parent, bundle.getString("ExistInOtherModelsWarningDialog.message"),
                bundle.getString("ExistInOtherModelsWarningDialog.title"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
    }
}
