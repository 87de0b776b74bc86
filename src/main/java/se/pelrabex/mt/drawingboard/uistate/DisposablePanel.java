package se.pelrabex.mt.drawingboard.uistate;

import java.util.concurrent.CompletableFuture;

/**
 * A screen that the UI state driver shows. Before it switches away, the driver asks the screen to
 * let go of what it holds.
 */
public interface DisposablePanel {

    /** Completes true once the screen is disposed, false when it stays (the user cancelled). */
    CompletableFuture<Boolean> disposePanel();
}
