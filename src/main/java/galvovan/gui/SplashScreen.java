/*
 * Shows a borderless window, centred on screen and transparent outside what it paints, with a
 * scaled image, a one-pixel border and a progress bar along its bottom edge. Any thread can call
 * progress, which stores the percentage in an atomic and queues a repaint that reads it. The show,
 * repaint and hide work is queued onto the Swing event thread, so callers need not be on it. A
 * progress value of -1 skips the bar.
 */
package galvovan.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class SplashScreen implements Splash {

    private final JWindow mWindow;
    private final HiDpiIcon mImage;
    /**
     * Read by paint on the event thread and written by progress from any thread, hence atomic; -1
     * means no bar.
     */
    private final AtomicInteger progress = new AtomicInteger(0);
    private Font font = UIManager.getFont("Label.font");

    public SplashScreen() {
        mWindow = new JWindow() {

            @Override
            public void paint(Graphics gr) {
                Graphics2D g2 = (Graphics2D) gr;
                g2.setBackground(new Color(0, 0, 0, 0));
                Rectangle clip = g2.getClipBounds();
                // Clearing the clip to the fully transparent background wipes the previous frame,
                // so a shrinking bar or changed pixels do not linger.
                g2.clearRect(clip.x, clip.y, clip.width, clip.height);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                mImage.paintIcon(this, g2, 0, 0);
                g2.setColor(UIColorScheme.PELRABEX_WINDOW_BORDER);
                g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                int prog = progress.get();
                if (prog != -1) {
                    // The bar scales to the space inside the 1px border, e.g. 50% of a 700px window
                    // gives round(0.5 * 698) = 349px.
                    int width = Math.round(prog / 100.f * (getWidth() - 2));
                    g2.setColor(UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER);
                    // The bar is 4px high, starting at height - 5, so in the 354px window it fills
                    // rows 349 to 352, just above the bottom border row.
                    g2.fillRect(1, getHeight() - 5, width, 4);
                }
            }
        };

        mWindow.setBackground(new Color(0, 0, 0, 0));

        mImage = new HiDpiIcon(getClass().getResource("/images/new_splash_lite.png"));

        // The extra 4px matches the 4px height of the progress bar painted in paint.
        mWindow.setSize(700, 350+4);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = mWindow.getWidth();
        int height = mWindow.getHeight();
        // On a 1920x1080 screen this gives x = (1920 - 700) / 2 = 610 and y = (1080 - 354) / 2 =
        // 363.
        int x = (screenSize.width - width) / 2;
        int y = (screenSize.height - height) / 2;

        mWindow.setBounds(x, y, width, height);
    }

    @Override
    public void show() {
        SwingUtilities.invokeLater(() -> {
            mWindow.setLocationRelativeTo(null);
            mWindow.setVisible(true);
        });
    }

    @Override
    public void progress(int progresspct) {
        progress.set(progresspct);
        SwingUtilities.invokeLater(() -> {
            mWindow.repaint();
        });
    }

    @Override
    public void hide() {
        SwingUtilities.invokeLater(() -> {
            // Only a still-displayable window is disposed, so a second hide call does nothing.
            if (mWindow.isDisplayable()) {
                mWindow.dispose();
            }
        });
    }

}
