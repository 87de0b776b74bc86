/*
 * Static helpers shared by the drawing board tests. They look up interface texts in the language
 * bundle, search component trees, read private fields by reflection and run code on the event
 * thread. await builds on call and polls a condition on the event thread until it holds.
 */
package se.pelrabex.mt.drawingboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.language.LanguageManager;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.Shell;

/** Finds what the drawing board tests look at: interface texts, components and private fields; waits on the event thread. */
public final class SwingLookup {

    private SwingLookup() {
    }

    public static String text(String key) {
        return LanguageManager.getInstance().getLanguageBundle().getString(key);
    }

    /**
     * Searches depth-first in component order, and a matching container is searched too. A panel
     * holding field A and an inner panel with field B gives [A, B]; the root itself is never
     * included.
     */
    public static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * The field is looked up on the given declaring type, not on the owner's runtime class, so
     * private fields declared in a superclass can be read.
     */
    public static <T> T field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The task's result, computed on the event thread. */
    public static <T> T call(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        try {
            // Runs the task directly when already on the event thread, because invokeAndWait
            // refuses to run from that thread. Failures of the task come out of get and are
            // rethrown wrapped.
            if (SwingUtilities.isEventDispatchThread()) {
                future.run();
            } else {
                SwingUtilities.invokeAndWait(future);
            }
            return future.get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Whether the shell is busy: its count of busy calls, which the indicator follows a moment later. */
    public static boolean busy() {
        return SwingLookup.<AtomicInteger>field(ExtensionFramework.getService(Shell.class), DrawingBoardShell.class, "busy").get() > 0;
    }

    /** Waits until the condition, checked on the event thread, holds; fails after 20 seconds. */
    public static void await(BooleanSupplier condition) {
        // It checks every 50 ms (50,000,000 ns) and stops with a failed assertion once 20 seconds
        // have passed.
        long end = System.currentTimeMillis() + 20_000;
        while (!call(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            LockSupport.parkNanos(50_000_000);
        }
    }
}
