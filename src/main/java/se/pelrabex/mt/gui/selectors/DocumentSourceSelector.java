/*
 * Lists the documents of the store's current repository in a scrolled JList. A hierarchy listener
 * calls load when the scroll pane becomes visible. load clears the model, tells listeners LOADING,
 * has a WorkChain fetch the documents, then adds them and sends LOADED. getSelectedContent returns
 * every selected document, so with multi-selection more than one can come back despite the
 * single-selector interface.
 */
package se.pelrabex.mt.gui.selectors;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Picks documents of the store's repository from a list. Each time its list comes on screen it
 * loads the documents again, with no selection, telling its listeners LOADING and then LOADED. A
 * double-click confirms the popup that holds it.
 */
public class DocumentSourceSelector implements SingleSelector<Document> {

    private final MTStore store;
    private final DefaultListModel<Document> items = new DefaultListModel<>();
    private final JList<Document> list = new JList<>(items);
    private final JScrollPane ui = new JScrollPane(list);
    /**
     * A copy-on-write list, so listeners can be added from any thread, even while a notification
     * loop is going through them.
     */
    private final List<Consumer<LoadState>> listeners = new CopyOnWriteArrayList<>();

    public DocumentSourceSelector(MTStore store, boolean allowMultiSelection) {
        this.store = store;
        list.setSelectionMode(allowMultiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                Document document = (Document) value;
                label.setText(document.getTitle());
                // Each cell wraps the document's icon in a new HiDpiIcon every time it is
                // rendered.
                label.setIcon(new HiDpiIcon(document.getIcon()));
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Window window = SwingUtilities.getWindowAncestor(list);
                // Only a double-click inside a UIPopup closes it, passing true. In any other
                // window a click just selects.
                if (e.getClickCount() == 2 && window instanceof UIPopup) {
                    ((UIPopup) window).close(true);
                }
            }
        });
        ui.setPreferredSize(new Dimension(320, 240));
        ui.addHierarchyListener(e -> {
            // Testing the flag together with isShowing reacts only to the change to visible, so
            // hiding the list does not reload it.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && ui.isShowing()) {
                load();
            }
        });
    }

    private void load() {
        items.clear();
        listeners.forEach(listener -> listener.accept(LoadState.LOADING));
        WorkChain.start().make(() -> store.getCurrentRepository().findDocuments()).send((documents, error) -> {
            // When the fetch fails, the documents are null and the list stays empty. LOADED is
            // still sent, so every LOADING is followed by a LOADED.
            if (documents != null) {
                documents.forEach(items::addElement);
            }
            listeners.forEach(listener -> listener.accept(LoadState.LOADED));
        }).done();
    }

    @Override
    public JComponent getSelectorUI() {
        return ui;
    }

    @Override
    public List<Document> getSelectedContent() {
        return list.getSelectedValuesList();
    }

    @Override
    public void addLoadListener(Consumer<LoadState> listener) {
        listeners.add(listener);
    }
}
