/*
 * Looks up the server's approve address for a repository, model and workspace and opens it in the
 * desktop browser, logging rather than throwing when that cannot happen.
 */
package se.pelrabex.mt.workflow;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTServer;

/**
 * Opens the server's web Approve page of a model in the system browser, where models are reviewed
 * and approved. Nothing opens when the server has no such page or the system has no browser.
 */
public final class OpenApproveInWebBrowser {

    private OpenApproveInWebBrowser() {
    }

    public static void open(long repositoryID, long modelID, long workspaceID, MTServer server) {
        URI address = server.getApproveAddress(repositoryID, modelID, workspaceID);
        Logger logger = Logger.getLogger(OpenApproveInWebBrowser.class.getName());
        if (address == null) {
            logger.info("The server has no approve address");
        } else if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            logger.warning("No web browser to open " + address);
        } else {
            try {
                Desktop.getDesktop().browse(address);
            } catch (IOException ex) {
                // A failed browse is only logged, so the caller gets no signal.
                logger.log(Level.WARNING, "Could not open " + address, ex);
            }
        }
    }
}
