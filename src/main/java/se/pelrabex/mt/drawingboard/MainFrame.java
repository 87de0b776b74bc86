package se.pelrabex.mt.drawingboard;

import javax.swing.JFrame;

/**
 * The program's main window, which the shell hosts its pages in. Notifications keep a wider margin
 * from its corner than from other frames.
 */
public class MainFrame extends JFrame {
}
