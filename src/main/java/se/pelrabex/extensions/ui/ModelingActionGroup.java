/*
 * Holds an ordered list of child entries under a group-level Swing action that does nothing when
 * fired and only carries the title, icon and enabled state. Children come from a copied list or
 * from addModelingAction. Alignment and number-key selection are plain settings that whoever
 * renders the group reads back.
 */
package se.pelrabex.extensions.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A group of entries: a toolbar run, a menu section (no title) or a submenu (title and icon). The
 * group's own Swing action carries its title, icon and enabled state.
 */
public class ModelingActionGroup extends ModelingAction {

    public enum PreferredAlignment {
        LEFT, RIGHT
    }

    private final List<ModelingAction> children;
    private PreferredAlignment alignment = PreferredAlignment.LEFT;
    private boolean selectWithNumKeys;

    public ModelingActionGroup(boolean enabled) {
        this(null, null, new ArrayList<>(), enabled);
    }

    public ModelingActionGroup(List<ModelingAction> children, boolean enabled) {
        this(null, null, children, enabled);
    }

    public ModelingActionGroup(String title, Icon icon, boolean enabled) {
        this(title, icon, new ArrayList<>(), enabled);
    }

    public ModelingActionGroup(String title, Icon icon, List<ModelingAction> children, boolean enabled) {
        // The action does nothing when fired. The short constructors pass null for both the title
        // and the icon, so such a group has no caption of its own.
        super(new AbstractAction(title, icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        getSwingAction().setEnabled(enabled);
        // Copies the passed list, so later changes to the caller's list do not reach the group,
        // and addModelingAction still works when the caller passed an unmodifiable list.
        this.children = new ArrayList<>(children);
    }

    public void addModelingAction(ModelingAction action) {
        children.add(action);
    }

    public List<ModelingAction> getChildren() {
        return children;
    }

    public boolean isEnabled() {
        return getSwingAction().isEnabled();
    }

    public PreferredAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(PreferredAlignment alignment) {
        this.alignment = alignment;
    }

    public boolean isSelectWithNumKeys() {
        return selectWithNumKeys;
    }

    public void setSelectWithNumKeys(boolean selectWithNumKeys) {
        this.selectWithNumKeys = selectWithNumKeys;
    }
}
