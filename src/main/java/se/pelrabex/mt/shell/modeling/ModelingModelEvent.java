/*
 * An EventObject with an int ID taken from the constants below. The constructor takes any int
 * without checking it.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.EventObject;

/**
 * An event of a modeling model; its ID says what happened.
 */
public class ModelingModelEvent extends EventObject {

    /**
     * The IDs are distinct but not contiguous, and nothing here relies on their order.
     */
    public static final int MODEL_LOADED = 1;
    public static final int MODEL_FAILED = 2;
    /** The title or content of the model changed. */
    public static final int MODEL_CHANGED = 3;
    public static final int LANGUAGE_CHANGED = 4;
    public static final int SYMBOL_TYPES_CHANGED = 5;
    public static final int EDGE_TYPES_CHANGED = 6;
    /** A layer was shown or hidden, or made the active one; the model itself is unchanged. */
    public static final int LAYERS_CHANGED = 7;
    /** The model is gone from the store: its page must close. */
    public static final int CLOSE_REQUESTED = 12;

    private final int id;

    public ModelingModelEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    /**
     * Named getID, not getId; it returns the number given to the constructor.
     */
    public int getID() {
        return id;
    }
}
