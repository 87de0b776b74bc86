package se.pelrabex.mt.drawingboard;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.gui.SnapManager;

/**
 * The program's shell around the open model pages; for now what the editor page asks of it.
 */
public class DrawingBoardShell {

    private final Services services;
    private final MTLanguage language;
    private final SnapManager snapManager = new SnapManager();

    public DrawingBoardShell(Services services, MTLanguage language) {
        this.services = services;
        this.language = language;
    }

    public SnapManager getSnapManager() {
        return snapManager;
    }

    /** Closes the model: the shell drops what it keeps of it. */
    public void close(MTCompleteModel model) {
        snapManager.removeSnap(model);
    }

    // issue 8: toolbar

    /**
     * Opens the model's property editor on the named tab. The toolbar's version button calls it; that
     * button is built only where the repository configuration has revisions, and the server drawing
     * board gives the shell that editor.
     */
    public void edit(MTModelHeader model, String tab) {
    }
}
