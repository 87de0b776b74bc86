package se.pelrabex.mt.ui.layouts;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose preferred size counts the rows that the components wrap into at the
 * container's width, so a container using it grows in height instead of cutting off its last
 * components.
 */
public class UIWrappedLayout extends FlowLayout {

    /** align is one of FlowLayout's LEFT, CENTER, RIGHT, LEADING, TRAILING. */
    public UIWrappedLayout(int hgap, int vgap, int align) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return size(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return size(target, false);
    }

    private Dimension size(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int width = target.getWidth() > 0 ? target.getWidth() : Integer.MAX_VALUE;
            int room = width - insets.left - insets.right - getHgap() * 2;
            int rowWidth = 0;
            int rowHeight = 0;
            Dimension result = new Dimension(0, 0);
            for (int i = 0; i < target.getComponentCount(); i++) {
                if (!target.getComponent(i).isVisible()) {
                    continue;
                }
                Dimension d = preferred ? target.getComponent(i).getPreferredSize() : target.getComponent(i).getMinimumSize();
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > room) {
                    result.width = Math.max(result.width, rowWidth);
                    result.height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            result.width = Math.max(result.width, rowWidth) + insets.left + insets.right + getHgap() * 2;
            result.height += rowHeight + insets.top + insets.bottom + getVgap() * 2;
            return result;
        }
    }
}
