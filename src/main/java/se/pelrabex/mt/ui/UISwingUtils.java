/*
 * Wraps JFileChooser to pick one file, with an extension filter and the extension added to saved
 * names that lack one.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Swing helpers.
 */
public final class UISwingUtils {

    private UISwingUtils() {
    }

    /**
     * Asks for one file in a file chooser of the dialog type (JFileChooser.OPEN_DIALOG or
     * SAVE_DIALOG), filtered to the extensions, which may be given with or without their dot. An
     * empty title keeps the chooser's own. A name saved without one of the extensions gets the
     * first. Gives null on cancel.
     */
    public static File selectFile(Component parent, int dialogType, File directory, String title, String approveText,
            String description, String[] extensions) {
        // Dots are stripped because FileNameExtensionFilter takes bare extensions, e.g. ".xml"
        // becomes "xml"; the array must not be empty, since that filter rejects an empty one.
        String[] plain = Arrays.stream(extensions).map(e -> e.startsWith(".") ? e.substring(1) : e).toArray(String[]::new);
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogType(dialogType);
        if (title != null && !title.isEmpty()) {
            chooser.setDialogTitle(title);
        }
        chooser.setApproveButtonText(approveText);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter(description, plain);
        chooser.setFileFilter(filter);
        // A null text keeps the dialog type, which showDialog would turn into a custom one.
        if (chooser.showDialog(parent, null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // The filter compares extensions regardless of case, so "a.XML" is kept as it is, while
        // "model" with {"mtx"} becomes "model.mtx".
        if (dialogType == JFileChooser.SAVE_DIALOG && !filter.accept(file)) {
            file = new File(file.getPath() + "." + plain[0]);
        }
        return file;
    }
}
