package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.Icon;

/**
 * Shows a running UIBarsLoadIcon where no one repaints it, such as in a table or list cell: the
 * component it is painted in (the table or list for a cell) is repainted on each frame.
 */
public class UIAnimatedIcon implements Icon {

    private final UIBarsLoadIcon icon;

    public UIAnimatedIcon(UIBarsLoadIcon icon) {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Component target = c;
        if (c != null && c.getParent() instanceof CellRendererPane) {
            target = c.getParent().getParent();
        }
        if (target != null && icon.isRunning()) {
            icon.addRepaintTarget(target);
        }
        icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
