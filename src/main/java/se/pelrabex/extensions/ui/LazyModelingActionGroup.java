/*
 * A submenu whose subclasses supply the entries in loadChildren. getChildren calls loadChildren on
 * every request, with no caching, and wraps any checked failure.
 */
package se.pelrabex.extensions.ui;

import java.util.List;

import javax.swing.Icon;

/**
 * A submenu whose entries are built only when it is opened (they may need store or server look-ups,
 * so open it off the event thread). A failed load is thrown as an IllegalStateException.
 */
public abstract class LazyModelingActionGroup extends ModelingActionGroup {

    public LazyModelingActionGroup(String title, Icon icon, boolean enabled) {
        super(title, icon, enabled);
    }

    protected abstract List<ModelingAction> loadChildren() throws Exception;

    @Override
    public List<ModelingAction> getChildren() {
        try {
            return loadChildren();
        } catch (Exception ex) {
            // getChildren declares no checked exceptions, so the failure is wrapped; the cause
            // keeps the underlying exception.
            throw new IllegalStateException(ex);
        }
    }
}
