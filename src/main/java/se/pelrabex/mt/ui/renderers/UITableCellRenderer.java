/*
 * Renders table cells as the default label with side padding and, when selected, the kit's
 * selection colours in place of the table's.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A table renderer with padded cells and the kit's selection colour.
 */
public class UITableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // The base class keeps a colour set here as its unselected colour; null returns to the table's.
        setBackground(null);
        setForeground(null);
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Set after super, which assigns its own border for focus on every call.
        setBorder(new EmptyBorder(0, 6, 0, 6));
        // Unselected cells keep the colours super chose, since both were reset to null before it
        // ran.
        if (isSelected) {
            setBackground(UIColorScheme.PELRABEX_SELECTION);
            setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        }
        return this;
    }
}
