/*
 * Every reported loss is logged as a warning. If a driver has been set, a two-button dialog is
 * posted to the event thread and the answer moves the driver to LogoutFromServer or Exit. The
 * driver is static state shared by all callers, and showDialog may be called from any thread.
 */
package galvovan.util;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import galvovan.language.LanguageManager;

import se.pelrabex.mt.drawingboard.uistate.UIStateDriver;

/**
 * Tells the user that the connection to the repository server is lost, and leaves the server
 * screens through the UI state driver, given before the first screen shows: to the server
 * selection, or out of the program.
 */
public class ConnectionLostDialog {

    private static UIStateDriver uiState;

    public static void setUiState(UIStateDriver driver) {
        uiState = driver;
    }

    /** Shows the dialog on the event thread; without a driver the loss is only logged. */
    public static void showDialog(Throwable cause) {
        Logger.getLogger(ConnectionLostDialog.class.getName()).log(Level.WARNING, "The server connection is lost", cause);
        // Read once into a local, so the posted task uses the driver seen at call time even if
        // setUiState changes it meanwhile.
        UIStateDriver driver = uiState;
        if (driver == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // The bundle is fetched on the event thread when the dialog shows, so the texts follow
            // the language current at that moment.
            ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
            String[] options = {bundle.getString("LiteDashboard.switchserver"), bundle.getString("LiteDashboard.exit")};
            // Returns the index of the chosen button, or -1 when the dialog is closed without a
            // choice. 0 leads to server selection, while 1 and -1 both exit.
            int choice = JOptionPane.showOptionDialog(null, bundle.getString("ConnectionLostDialog.message"),
                    bundle.getString("ConnectionLostDialog.title"), JOptionPane.DEFAULT_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            driver.transition(choice == 0 ? UIStateDriver.UIState.LogoutFromServer : UIStateDriver.UIState.Exit);
        });
    }
}
