/*
 * Pops up a single-selection list of the store's current languages, preselects the store's active
 * language, and writes the selected entry back to the store. Double-clicking a row with the left
 * button closes the popup as confirmed. Both confirming and the hide callback apply the selection,
 * while cancelling leaves the store untouched.
 */
package galvovan.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class SwitchLanguagePopup extends UIPopup {

    private final MTStore store;
    private final JList list;

    public SwitchLanguagePopup(Window parent, MTStore store) {
        super(parent, false, true);
        this.store = store;
        setLayout(new BorderLayout());
        DefaultListModel model = new DefaultListModel();
        store.getCurrentLanguages().stream().forEach(lang -> {
            model.addElement(lang);
        });
        list = new JList(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // The font is resized to 14pt on the renderer each time a cell is rendered.
                setFont(getFont().deriveFont(14f));
                MTLanguage lang = (MTLanguage) value;
                label.setText(lang.getTitle());
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    int index = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for a click below the last one,
                    // so the bounds check requires the click to land inside that row.
                    if (list.getCellBounds(index, index).contains(e.getPoint())) {
                        close(true);
                    }
                }
            }
        });
        add(list, BorderLayout.CENTER);
        Dimension dim = list.getPreferredSize();
        // This keeps the list at least 200px wide, e.g. a preferred width of 120 becomes 200 while
        // 260 stays 260.
        dim.width = Math.max(dim.width, 200);
        list.setPreferredSize(dim);
        SwingUtilities.invokeLater(()->{
            // Passing true also scrolls the list so the preselected language is visible.
            list.setSelectedValue(store.getCurrentLanguage(), true);
        });
    }

    /**
     * Cancelling leaves the store's language as it was.
     */
    protected void onCancel() {

    }

    @Override
    protected void onConfirm() {
        switchLanguage();
    }

    protected void onHide() {
        switchLanguage();
    }

    private void switchLanguage() {
        MTLanguage lang = (MTLanguage) list.getSelectedValue();
        // With nothing selected, the store's language stays unchanged.
        if (lang != null) {
            store.setCurrentLanguage(lang);
        }
    }
}
