/*
 * Keeps the times of accepted notifications in a deque, oldest first. A new notification is
 * accepted only while fewer than five times lie within the last ten seconds.
 */
package se.pelrabex.mt.gui.shellnotification;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Lets at most five notifications through in any ten seconds; the rest are held back.
 */
public class NotificationRateLimit {

    static final int MAX_NOTIFICATIONS = 5;
    static final long WINDOW_MILLIS = 10_000;

    private final Deque<Long> accepted = new ArrayDeque<>();

    public synchronized boolean acceptNotification() {
        long now = System.currentTimeMillis();
        // At now 10000, the times 0 to 8000 lose the 0, which frees one slot. Rejected calls
        // return before addLast, so they are never recorded.
        while (!accepted.isEmpty() && now - accepted.peekFirst() >= WINDOW_MILLIS) {
            accepted.pollFirst();
        }
        if (accepted.size() >= MAX_NOTIFICATIONS) {
            return false;
        }
        accepted.addLast(now);
        return true;
    }
}
