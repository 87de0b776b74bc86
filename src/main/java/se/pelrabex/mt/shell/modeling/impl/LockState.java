package se.pelrabex.mt.shell.modeling.impl;

import java.util.Objects;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A model's edit lock on the repository server: who holds it, and taking or releasing it for the
 * signed-in user.
 */
public class LockState {

    private final MTStore store;
    private final long modelID;

    public LockState(MTStore store, long modelID) {
        this.store = store;
        this.modelID = modelID;
    }

    /** The user who holds the lock, null while nobody does. */
    public MTUserHeader getHolder() {
        return store.getServer().findEditLock(modelID);
    }

    public boolean isMine(MTUserHeader holder) {
        MTUserHeader me = store.getCurrentUser();
        return holder != null && me != null && Objects.equals(holder.getFullName(), me.getFullName());
    }

    /** False when another user holds the lock. */
    public boolean setLocked(boolean locked) {
        return store.getServer().setEditLock(modelID, locked);
    }
}
