/*
 * Receives a long task's progress: the step count, each step's start, percent and text, log lines,
 * and the end by finish, abort or exception.
 */
package se.pelrabex.extensions.ui;

/**
 * Hears the progress of a long task.
 */
public interface ProgressCallback {

    void startProgress(int steps);

    void startStep(int step, String description, boolean indeterminate);

    void stepProgress(int percent);

    void stepDescription(String description);

    void finished();

    boolean isUserAborting();

    void aborted();

    void exception(Exception ex);

    void log(String message);

    void logWarning(String message);

    boolean isGUI();
}
