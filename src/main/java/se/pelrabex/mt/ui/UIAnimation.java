/*
 * Interpolates a number over wall-clock time with a Swing timer that ticks every 15 ms. Each value
 * comes from the elapsed time, not the tick count, so late ticks do not stretch the run.
 */
package se.pelrabex.mt.ui;

import javax.swing.Timer;

/**
 * Counts a value from one number to another over a time on the event thread, handing each step to
 * its receiver; the last step has done set.
 */
public class UIAnimation {

    /** Receives each value of a run. */
    public interface Step {
        void step(int value, boolean done);
    }

    private final Step step;
    private final Timer timer;
    private int from;
    private int to;
    private long duration;
    private long started;

    public UIAnimation(Step step) {
        this.step = step;
        this.timer = new Timer(15, e -> tick());
    }

    /** Starts a run, ending one that is still going without its last step. */
    public void start(int from, int to, long durationMillis) {
        this.from = from;
        this.to = to;
        // At least 1 ms, so a zero or negative duration never divides by zero and finishes on the
        // first tick.
        this.duration = Math.max(1, durationMillis);
        this.started = System.currentTimeMillis();
        timer.restart();
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    /** Stops the run where it is. */
    public void cancel() {
        timer.stop();
    }

    private void tick() {
        double part = Math.min(1, (System.currentTimeMillis() - started) / (double) duration);
        boolean done = part >= 1;
        // The timer stops before the receiver runs, so a start() called from the receiver is not
        // undone.
        if (done) {
            timer.stop();
        }
        // Example: 0 to 200 over 1000 ms, 300 ms in, gives part 0.3 and value 60.
        step.step(from + (int) Math.round((to - from) * part), done);
    }
}
