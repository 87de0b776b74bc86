package galvovan;

import galvovan.gui.SplashScreen;

import java.awt.Frame;

import javax.swing.JFrame;

/**
 * Version, platform flags, and the start of the drawing board user interface.
 */
public class Application {

    public static final String OS_NAME = System.getProperty("os.name", "");
    public static final boolean WINDOWS = OS_NAME.startsWith("Windows");
    public static final boolean MAC_OS_X = OS_NAME.startsWith("Mac");

    private static final String VERSION = "1.0";
    private static final String VERSION_NAME = "1.0.0";

    /** The version that names the application data folders. */
    public static String getVersion() {
        return VERSION;
    }

    /** The full version, as shown to the user and reported to servers. */
    public static String getVersionName() {
        return VERSION_NAME;
    }

    /** The program's main window: the first one on screen, or null before it shows. */
    public static JFrame getMainFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.isShowing()) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    public static void runDrawingBoard(AppData appData) {
        SplashScreen splash = new SplashScreen();
        splash.show();
        splash.progress(0);
    }
}
