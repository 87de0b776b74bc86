/*
 * Contract for a start-up progress display that is shown, updated with a percentage and hidden
 * again.
 */
package galvovan.gui;

/**
 * Shows the progress of the start.
 */
public interface Splash {

    void show();

    /** Percent from 0 to 100; -1 hides the bar. */
    void progress(int percent);

    void hide();
}
