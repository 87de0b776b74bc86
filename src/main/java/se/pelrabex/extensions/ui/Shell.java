/*
 * Gives plug-ins the main window's frame, a busy state, a UI lock and notifications, and lets them
 * open a model or edit a symbol or document at a point.
 */
package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * The window that hosts the pages.
 */
public interface Shell {

    JFrame getShellFrame();

    void setBusy(boolean busy);

    /** Locks the user interface, for instance while the user is signed out. */
    void lockUi(boolean locked);

    void addNotification(ShellNotification notification);

    void open(MTModelHeader model);

    /** Opens an editor of the symbol at the point, on the named tab (null for the first). */
    void edit(MTSymbolHeader symbol, int x, int y, String tab);

    /**
     * Same as the symbol overload, but for a document header.
     */
    void edit(MTDocumentHeader document, int x, int y, String tab);
}
