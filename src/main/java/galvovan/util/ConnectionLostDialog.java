package galvovan.util;

import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;

/**
 * Tells the user that the connection to the repository server is lost; the dialog comes with the
 * server screens. It keeps the UI state driver, given before the first screen shows, that it leaves
 * those screens through.
 */
public class ConnectionLostDialog {

    private static UIStateDriver uiState;

    public static void setUiState(UIStateDriver driver) {
        uiState = driver;
    }
}
