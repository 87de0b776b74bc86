/*
 * Wraps a CompletableFuture so that each builder call adds one stage and returns a new chain over
 * it, leaving the old chain unchanged. Background stages run on a shared pool of daemon threads,
 * and event-thread stages are posted with SwingUtilities.invokeLater. run turns checked exceptions
 * from steps into CompletionException, and wrap keeps an existing CompletionException as it is, so
 * an error is never wrapped twice on its way down. In start().make(load).send(show).done(), work
 * begins at make, not at done.
 */
package se.pelrabex.mt.tools.concurrent;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * A chain of steps that runs as it is built: make and thenMake run in the background, send and
 * sendBack on the event thread, each after the one before. An error skips the steps that only take
 * a value and reaches every two-argument send as a CompletionException whose cause is the
 * exception thrown. done() ends a chain, logs an error that reached its end and gives its future.
 */
public final class WorkChain<T> {

    /** A step that may throw. */
    public interface Step<T, R> {
        R apply(T value) throws Exception;
    }

    /**
     * Threads are made as needed and reused when idle; as daemons they never keep the JVM alive at
     * exit.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "WorkChain");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Posts each stage to the Swing event queue, so it runs after events already queued.
     */
    private static final Executor EVENT_THREAD = SwingUtilities::invokeLater;

    private final CompletableFuture<T> future;

    private WorkChain(CompletableFuture<T> future) {
        this.future = future;
    }

    public static Worker start() {
        return new Worker();
    }

    /** Starts chains. */
    public static final class Worker {

        private Worker() {
        }

        public <T> WorkChain<T> make(Callable<T> task) {
            // The task ignores the null input that run passes; its exception is wrapped, so the
            // future completes with it.
            return new WorkChain<>(CompletableFuture.supplyAsync(() -> run(value -> task.call(), null), BACKGROUND));
        }

        /** A chain that already holds the value. */
        public <T> WorkChain<T> of(T value) {
            // Already complete, so the next stage may start right away on its own executor.
            return new WorkChain<>(CompletableFuture.completedFuture(value));
        }
    }

    public <R> WorkChain<R> thenMake(Step<? super T, R> step) {
        return new WorkChain<>(future.thenApplyAsync(value -> run(step, value), BACKGROUND));
    }

    /** Runs the step on the event thread and passes its result on. */
    public <R> WorkChain<R> sendBack(Step<? super T, R> step) {
        return new WorkChain<>(future.thenApplyAsync(value -> run(step, value), EVENT_THREAD));
    }

    /** Continues with the chain that the step starts, given by its done(). */
    public <R> WorkChain<R> thenFlatten(Function<? super T, ? extends CompletionStage<R>> step) {
        // The stage the step returns decides this chain's result, errors included; the step itself
        // runs in the background.
        return new WorkChain<>(future.thenComposeAsync(step, BACKGROUND));
    }

    /** Hands the value to the receiver on the event thread; skipped after an error. */
    public WorkChain<T> send(Consumer<? super T> receiver) {
        return new WorkChain<>(future.thenApplyAsync(value -> {
            // Runs only after a success; after an error, thenApplyAsync passes the error on
            // without calling the receiver.
            receiver.accept(value);
            return value;
        }, EVENT_THREAD));
    }

    /** Hands the value, or null and the error, to the receiver on the event thread. */
    public WorkChain<T> send(BiConsumer<? super T, Optional<Throwable>> receiver) {
        // An error reaches the receiver wrapped by wrap; when the receiver returns normally, the
        // same value or error passes on to later steps.
        return new WorkChain<>(future.whenCompleteAsync((value, error) -> receiver.accept(value,
                Optional.ofNullable(error).map(WorkChain::wrap)), EVENT_THREAD));
    }

    public CompletableFuture<T> done() {
        // Logging is attached as a side branch, and the chain's own future is returned, so callers
        // still see the error.
        future.whenComplete((value, error) -> {
            if (error != null) {
                Logger.getLogger(WorkChain.class.getName()).log(Level.SEVERE, "Work chain failed", error);
            }
        });
        return future;
    }

    private static <V, R> R run(Step<V, R> step, V value) {
        try {
            return step.apply(value);
        } catch (Exception ex) {
            // Catching Exception also catches unchecked ones, so every failure leaves as a
            // CompletionException.
            throw wrap(ex);
        }
    }

    private static CompletionException wrap(Throwable error) {
        return error instanceof CompletionException ? (CompletionException) error : new CompletionException(error);
    }
}
