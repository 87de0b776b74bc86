/*
 * Writes a SEVERE record with the thread name and stack trace. Unless the JVM is headless, it then
 * shows the exception text in an error dialog. handle sends event-thread failures down the same
 * path.
 */
package galvovan.util;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Logs every exception that no code caught, the event thread's included, and tells the user.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Logger.getLogger(CustomUncaughtExceptionHandler.class.getName()).log(Level.SEVERE,
                "Uncaught exception in thread " + thread.getName(), error);
        if (!GraphicsEnvironment.isHeadless()) {
            // Posted with invokeLater so the dialog is built on the event thread whichever thread
            // failed. The text is the throwable's toString, its class name followed by the
            // message.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, String.valueOf(error),
                    UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.ERROR_MESSAGE));
        }
    }

    /** The event thread's hook named by "sun.awt.exception.handler". */
    public void handle(Throwable error) {
        uncaughtException(Thread.currentThread(), error);
    }
}
