/*
 * Shows a list of rows as a one-column JTable in a scroll pane. The scroll pane sits in a JWindow
 * that cannot take the focus and is owned by the anchor's window. setRows replaces the rows,
 * clears the selection, and either hides the window or creates it lazily and places it just below
 * the anchor. Keyboard movement arrives from outside through moveSelection. A mouse press selects
 * a row and hands its value to the pick listener. Moving or resizing the owner window places the
 * list again.
 */
package se.pelrabex.mt.gui.bubble;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A drop-down list of rows that hangs under its anchor, in a window of its own that never takes
 * the focus, so typing stays in the anchor's field. Shown while it has rows.
 */
public class CompletionList {

    /**
     * The most rows shown without scrolling; with more rows, the window height stops at this
     * count.
     */
    private static final int VISIBLE_ROWS = 8;

    private final JComponent anchor;
    /**
     * The table model reads this list directly, so each change of the list must be followed by
     * fireTableDataChanged.
     */
    private final List<Object> rows = new ArrayList<>();
    private final AbstractTableModel tableModel = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row);
        }
    };
    private final JTable table = new JTable(tableModel) {
        @Override
        public String getToolTipText(MouseEvent e) {
            int row = rowAtPoint(e.getPoint());
            // rowAtPoint returns -1 below the last row, which gives no tooltip; the tooltip
            // function may be handed the null loading row.
            return row >= 0 ? tooltip.apply(rows.get(row)) : null;
        }
    };
    private final JScrollPane scrollPane = new JScrollPane(table);
    private Function<Object, String> tooltip = value -> null;
    /**
     * The no-op defaults let the table call both functions without null checks.
     */
    private Consumer<Object> pickListener = value -> { };
    private JWindow window;

    public CompletionList(JComponent anchor) {
        this.anchor = anchor;
        // Without a header, the window shows only the rows.
        table.setTableHeader(null);
        table.setShowGrid(false);
        // A table that cannot take the focus leaves typing in the anchor's field after a click.
        table.setFocusable(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Acts on the press, not the click; pressing the loading row hands null to the
                // listener.
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0) {
                    table.setRowSelectionInterval(row, row);
                    pickListener.accept(rows.get(row));
                }
            }
        });
    }

    public void setBorder(Border border) {
        scrollPane.setBorder(border);
    }

    public void setRenderer(TableCellRenderer renderer) {
        table.setDefaultRenderer(Object.class, renderer);
    }

    public void setRowHeight(int height) {
        table.setRowHeight(height);
    }

    public void setTooltip(Function<Object, String> tooltip) {
        this.tooltip = tooltip;
    }

    /** Hears a row that the user clicks. */
    public void setPickListener(Consumer<Object> pickListener) {
        this.pickListener = pickListener;
    }

    /** Shows the rows, none selected; no rows hide the list. A null row stands for "loading". */
    public void setRows(List<?> newRows) {
        rows.clear();
        rows.addAll(newRows);
        tableModel.fireTableDataChanged();
        table.clearSelection();
        if (rows.isEmpty()) {
            // The window is hidden, not disposed, and is reused by the next non-empty setRows.
            if (window != null) {
                window.setVisible(false);
            }
        } else if (anchor.isShowing()) {
            if (window == null) {
                createWindow();
            }
            // Placed before it is shown, so the window first appears under the anchor.
            place();
            window.setVisible(true);
        }
    }

    /** The selected row, or null; it stays while the bubble closes and hides the list. */
    public Object getSelectedValue() {
        int row = table.getSelectedRow();
        return row >= 0 ? rows.get(row) : null;
    }

    public boolean isVisible() {
        return window != null && window.isVisible();
    }

    /** Moves the selection by delta rows; above the first row nothing is selected. */
    public void moveSelection(int delta) {
        if (!isVisible()) {
            return;
        }
        // Clamped to between -1 and the last row: with 5 rows, Down from no selection gives 0,
        // Down at row 4 stays at 4, and Up at row 0 gives -1, which clears the selection.
        int row = Math.max(-1, Math.min(rows.size() - 1, table.getSelectedRow() + delta));
        if (row < 0) {
            table.clearSelection();
        } else {
            table.setRowSelectionInterval(row, row);
            // Scrolls when the list has more than eight rows and the selection moves out of view.
            table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
    }

    private void createWindow() {
        // Reached only while the anchor is showing, so the anchor has a window ancestor to own the
        // list.
        Window owner = SwingUtilities.getWindowAncestor(anchor);
        window = new JWindow(owner);
        // Never taking the focus keeps the caret and key bindings in the anchor's field.
        window.setFocusableWindowState(false);
        window.add(scrollPane);
        // The listener is added once, since the window is created only once per list.
        owner.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                place();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                place();
            }
        });
    }

    private void place() {
        if (window == null || !anchor.isShowing()) {
            return;
        }
        Point p = anchor.getLocationOnScreen();
        // With 3 rows of height 20 the window is 60 pixels tall plus the scroll pane's top and
        // bottom insets; with 20 rows it stops at 160.
        int height = Math.min(rows.size(), VISIBLE_ROWS) * table.getRowHeight();
        // As wide as the anchor, with its top edge at the anchor's bottom edge.
        window.setBounds(p.x, p.y + anchor.getHeight(), anchor.getWidth(),
                height + scrollPane.getInsets().top + scrollPane.getInsets().bottom);
        window.validate();
    }
}
