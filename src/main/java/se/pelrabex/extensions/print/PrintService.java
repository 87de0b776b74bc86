package se.pelrabex.extensions.print;

import java.awt.Frame;
import java.nio.file.Path;

import se.pelrabex.extensions.ui.Page;

/**
 * Prints pages.
 */
public interface PrintService {

    /** Lets the user print the page, or write it to the file; onFile runs when the file is written. */
    void showPrintDialog(Frame owner, Page<?> page, Path file, boolean printOnly, Runnable onFile);
}
