/*
 * Picks items of one kind through a Swing component, returns the picks as a list, and reports
 * LOADING and LOADED states to listeners.
 */
package se.pelrabex.extensions.ui.selectors;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * A user interface that picks items of one kind.
 */
public interface SingleSelector<T> {

    enum LoadState {
        LOADING, LOADED
    }

    JComponent getSelectorUI();

    List<T> getSelectedContent();

    void addLoadListener(Consumer<LoadState> listener);
}
