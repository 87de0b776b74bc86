/*
 * Renders list rows by filling the default label first and then giving it fixed padding, the kit's
 * selection colours when selected, and whatever a subclass adds in updateRendererComponent. The
 * first time a given list is rendered, one mouse listener is installed on it. That listener
 * records the row under the pointer as a client property and repaints the list, so isHover can
 * answer from that property while painting.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A list renderer with padded rows and the kit's selection colour. Subclasses fill the label in
 * updateRendererComponent; isHover tells whether the pointer is over a row, and the list is
 * repainted as the pointer moves so hover painting follows it.
 */
public class UIListCellRenderer extends DefaultListCellRenderer {

    /**
     * Client property keys named after the class so they do not clash with other properties;
     * TRACKED marks a list that already has the listener.
     */
    private static final String TRACKED = UIListCellRenderer.class.getName();
    private static final String HOVER = TRACKED + ".hover";

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        track(list);
        // Set on every call, after super, because the base renderer replaces the border on each
        // call according to focus.
        setBorder(new EmptyBorder(4, 6, 4, 6));
        if (isSelected) {
            setBackground(UIColorScheme.PELRABEX_SELECTION);
            setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        }
        if (value != null) {
            updateRendererComponent(this, value);
        }
        return this;
    }

    /** Fills the label for a value that is not null; the label shows toString() unless changed. */
    public void updateRendererComponent(JLabel label, Object value) {
    }

    /** The row under the pointer is kept as the pointer moves: the list's cell bounds cannot be asked while a row is rendered. */
    public boolean isHover(JList list, int index) {
        // False for index -1 and whenever no row is recorded, since Integer.equals(null) is false.
        return index >= 0 && Integer.valueOf(index).equals(list.getClientProperty(HOVER));
    }

    private static void track(JList list) {
        // The check is needed because track runs for every rendered cell; without it each paint
        // would add another listener.
        if (list.getClientProperty(TRACKED) == null) {
            list.putClientProperty(TRACKED, Boolean.TRUE);
            MouseAdapter repaint = new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    int index = list.locationToIndex(e.getPoint());
                    // locationToIndex gives the nearest row even for a point below the last one,
                    // so the bounds check clears hover there. With three rows, a point under row 2
                    // yields index 2 but lies outside its bounds, so HOVER becomes null.
                    Rectangle cell = index >= 0 ? list.getCellBounds(index, index) : null;
                    list.putClientProperty(HOVER, cell != null && cell.contains(e.getPoint()) ? index : null);
                    list.repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    list.putClientProperty(HOVER, null);
                    list.repaint();
                }
            };
            list.addMouseMotionListener(repaint);
            list.addMouseListener(repaint);
        }
    }
}
