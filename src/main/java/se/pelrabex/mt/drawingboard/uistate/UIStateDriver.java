package se.pelrabex.mt.drawingboard.uistate;

/**
 * Moves the program from one screen to another.
 */
public abstract class UIStateDriver {

    public enum UIState {
        Dashboard
    }

    public abstract void transition(UIState state);
}
