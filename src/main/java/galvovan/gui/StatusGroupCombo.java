/*
 * Fills the list with the groups the store's server finds, preselects the server's current group
 * and shows each group by its title. After construction, every selection change is written back to
 * the server as the current permission group.
 */
package galvovan.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;

/**
 * The signed-in user's permission groups on the store's server, the current one chosen; choosing
 * another makes it the current group.
 */
public class StatusGroupCombo extends JComboBox<MTPermissionGroup> {

    public StatusGroupCombo(MTStore store) {
        MTServer server = store.getServer();
        server.findPermissionGroups().forEach(this::addItem);
        // This runs before the listener is added, so preselecting does not write back to the
        // server. A non-editable combo ignores an item not in its list, so in that case the first
        // found group stays selected.
        setSelectedItem(server.getPermissionGroup());
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                    boolean focused) {
                // The null check keeps the cast from failing when nothing is selected, for example
                // when the server found no groups.
                return super.getListCellRendererComponent(list,
                        value == null ? "" : ((MTPermissionGroup) value).getTitle(), index, selected, focused);
            }
        });
        // This fires for the user's choices and for any later programmatic selection change.
        addActionListener(e -> server.setPermissionGroup((MTPermissionGroup) getSelectedItem()));
    }
}
