/*
 * Sets the window icon from a classpath image, a minimum size of 800 by 600, and a starting size
 * of 1200 by 800 centred on the screen.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The program's main window, which the shell hosts its pages in. Notifications keep a wider margin
 * from its corner than from other frames. Closing it is left to the UI state driver, which asks the
 * screen first.
 */
public class MainFrame extends JFrame {

    public MainFrame() {
        setIconImage(new ImageIcon(MainFrame.class.getResource("/images/logo_lite_1.png")).getImage());
        // A close request does nothing by itself, so closing must be done by whoever listens for
        // it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(800, 600));
        setSize(1200, 800);
        setLocationRelativeTo(null);
    }
}
