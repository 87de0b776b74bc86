/*
 * Builds a read-only two-column table of action names and key combinations, localized through the
 * language bundle, and packs the dialog around it. The first three rows are built here from fixed
 * key strokes; the rest come from every KeyboardShortcut constant in declaration order, each named
 * through the bundle key that key() picks.
 */
package galvovan;

import galvovan.language.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lists the keyboard shortcuts: the board's file commands, then the editor's.
 */
public class ShortcutsDialog extends UIDialog {

    public ShortcutsDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        ResourceBundle bundle = LanguageManager.getInstance().getLanguageBundle();
        setTitle(bundle.getString("ShortcutsDialog.title"));
        // Zero rows and two columns to start; rows are appended below, and isCellEditable
        // returning false keeps every cell read-only.
        DefaultTableModel rows = new DefaultTableModel(0, 2) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // The platform's menu shortcut modifier: Ctrl on Windows and Linux, Command on macOS.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        rows.addRow(new Object[] {bundle.getString("DrawingBoard.businessModel"), text(KeyStroke.getKeyStroke(KeyEvent.VK_N, menu))});
        rows.addRow(new Object[] {bundle.getString("DrawingBoard.open"), text(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK))});
        rows.addRow(new Object[] {bundle.getString("DrawingBoard.save"), text(KeyStroke.getKeyStroke(KeyEvent.VK_S, menu))});
        for (KeyboardShortcut shortcut : KeyboardShortcut.values()) {
            // getString throws MissingResourceException when the bundle lacks the key, so every
            // key that key() returns must be present in the bundle.
            rows.addRow(new Object[] {bundle.getString(key(shortcut)), shortcut.getKeystrokeString()});
        }
        JTable table = new JTable(rows);
        table.setTableHeader(null);
        table.setRowHeight(22);
        table.setFocusable(false);
        // With the header removed, the width is fixed at 420 pixels and the height at the whole
        // table's, so pack() sizes the dialog to show every row without scrolling.
        table.setPreferredScrollableViewportSize(new Dimension(420, table.getPreferredSize().height));
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getContentPane().add(scroll, BorderLayout.CENTER);
        pack();
    }

    private static String text(KeyStroke key) {
        // Example: Ctrl with VK_S gives "Ctrl+S"; AWT supplies both texts, which follow the
        // platform and locale.
        return InputEvent.getModifiersExText(key.getModifiers()) + "+" + KeyEvent.getKeyText(key.getKeyCode());
    }

    /** The bundle key naming what the shortcut does, the one its menu entry or button shows. */
    private static String key(KeyboardShortcut shortcut) {
        // Every constant not listed here falls to the default branch and is shown under
        // "Clear_control_points".
        switch (shortcut) {
            case COPY: return "Copy";
            case COPY_SPECIAL: return "Copy_special";
            case CUT: return "Cut";
            case PASTE: return "Paste";
            case PASTE_AS_COPY: return "Paste_as_copy";
            case DELETE: return "Remove";
            case UNDO: return "Undo";
            case REDO: return "Redo";
            case REFRESH_VIEW: return "Refresh_from_database";
            case EDIT_LABEL: return "Edit_label";
            case DESCRIPTIONS: return "DrawingBoard.descriptions";
            case TOGGLE_QUICKDRAW: return "QuickDrawShortcut";
            case EDGE_LABEL_ROTATION: return "relation.label.turn.with.edge.path";
            case CENTER_ALIGN_LABEL: return "Center_align_label";
            case SNAP_TO_GRID: return "Snap_selection_to_grid";
            case FREEZE: return "Freeze";
            case SWITCH_SYMBOL: return "Change_Symbol_Type...";
            case ALIGN: return "AlignEditor.align";
            default: return "Clear_control_points";
        }
    }
}
