/*
 * Starts its icon animation when shown and stops it when hidden, and paints a see-through white
 * layer with the icon centred over everything under it.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * A glass pane for the time something loads: it dims what it covers, turns away the mouse and
 * runs a busy animation in its middle.
 */
public class TickerPane extends JPanel {

    private final UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(40, 24), 5);

    public TickerPane() {
        setOpaque(false);
        // An empty adapter still counts as a mouse listener, so Swing delivers clicks and moves to
        // this pane instead of to the components under it.
        MouseAdapter block = new MouseAdapter() {
        };
        addMouseListener(block);
        addMouseMotionListener(block);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            ticker.start(this);
        } else {
            ticker.stop(0, e -> { });
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // White at alpha 160 of 255 lets the covered content show through, dimmed.
        g.setColor(new Color(255, 255, 255, 160));
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centred: a pane 200 wide with an icon 40 wide gives x = (200 - 40) / 2 = 80, and the
        // height is worked out the same way.
        ticker.paintIcon(this, g, (getWidth() - ticker.getIconWidth()) / 2, (getHeight() - ticker.getIconHeight()) / 2);
    }
}
