package se.pelrabex.mt.tools.concurrent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WorkChainTest {

    private static boolean edt() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Test
    void stepsRunInOrderInTheBackgroundOrOnTheEventThread() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        int result = WorkChain.start().make(() -> {
            log.add("make " + edt());
            return 1;
        }).send(v -> log.add("send " + v + " " + edt())).thenMake(v -> {
            log.add("thenMake " + edt());
            return v + 1;
        }).sendBack(v -> {
            log.add("sendBack " + edt());
            return v * 10;
        }).thenFlatten(v -> WorkChain.start().of(v + 1).done())
                .send((v, error) -> log.add("send " + v + " " + error.isPresent() + " " + edt()))
                .done().get(5, SECONDS);
        assertEquals(21, result);
        assertEquals(List.of("make false", "send 1 true", "thenMake false", "sendBack true", "send 21 false true"), log);

        assertTrue(WorkChain.start().of(5).done().isDone());
        CountDownLatch ran = new CountDownLatch(1);
        WorkChain.start().make(() -> 1).send(v -> ran.countDown());
        assertTrue(ran.await(5, SECONDS), "a chain without done() runs");
    }

    @Test
    void anErrorSkipsTheValueStepsAndReachesTwoArgumentSendsWrapped() throws Exception {
        IOException failure = new IOException("unreadable");
        List<Object> seen = new CopyOnWriteArrayList<>();
        CompletableFuture<Integer> end = WorkChain.start().<Integer>make(() -> {
            throw failure;
        }).send(v -> seen.add("send")).thenMake(v -> {
            seen.add("thenMake");
            return v;
        }).send((v, error) -> seen.addAll(Arrays.asList(v, error.get().getCause()))).done();
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> end.get(5, SECONDS));
        assertSame(failure, thrown.getCause());
        assertEquals(Arrays.asList(null, failure), seen);

        IllegalStateException refused = new IllegalStateException();
        CompletableFuture<Throwable> received = new CompletableFuture<>();
        WorkChain.start().make(() -> 1).send(v -> {
            throw refused;
        }).send((v, error) -> received.complete(error.get().getCause()));
        assertSame(refused, received.get(5, SECONDS));
    }
}
