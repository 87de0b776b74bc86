/*
 * Checks the notification store as the shell feeds it, using a shown frame and a proxied shell
 * whose addNotification queues the note to store.incomingMessage on the event thread. Every state
 * change the store reports is recorded as "ACTION title" in events. send hands notes to the shell
 * and then drains the event queue, and shown collects the visible notification windows on the
 * event thread, so every assertion sees the state after the store has acted. The tests cover where
 * notes stack, how long they stay, duplicate suppression, which notes are kept as unread, and the
 * rate limit.
 */
package se.pelrabex.mt.gui.shellnotification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotification.Category;
import se.pelrabex.mt.drawingboard.MainFrame;

/** Notifications as the shell hands them to the store, on the event thread. */
class ShellNotificationStoreTest {

    private JFrame frame;
    private JScrollPane pane;
    private ShellNotificationStore store;
    private Shell shell;
    /**
     * A concurrent list, because the listener may add to it from the event thread while the test
     * thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeEach
    void showAWindow() throws Exception {
        // The frame is built and shown on the event thread and is visible before the shell hands
        // it out; the pane's size is the corner that notes are placed against.
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame();
            pane = new JScrollPane(new JPanel());
            frame.setContentPane(pane);
            frame.setBounds(0, 0, 800, 600);
            frame.setVisible(true);
        });
        // Only addNotification and getShellFrame act: any other Shell method returns null, which
        // suits only methods with void or object results.
        shell = (Shell) Proxy.newProxyInstance(Shell.class.getClassLoader(), new Class<?>[] {Shell.class}, (proxy, method, args) -> {
            if (method.getName().equals("addNotification")) {
                // store is read when the task runs, not when the proxy is made, so the assignment
                // below is seen even though the proxy exists first.
                SwingUtilities.invokeLater(() -> store.incomingMessage((ShellNotification) args[0]));
            }
            return method.getName().equals("getShellFrame") ? frame : null;
        });
        store = new ShellNotificationStore(shell);
        store.addStateListener((action, note) -> events.add(action + " " + note.getTitle()));
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window, notification windows included, so none of them shows up in the
        // next test's shown().
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
    }

    private static ShellNotification note(String title, boolean unread, long millis) {
        // The body is empty. The last argument is a time in milliseconds, which the first test
        // treats as how long the note stays shown.
        return ShellNotification.newShellNotification(Category.INFO, title, "", unread, millis);
    }

    private void send(ShellNotification... notes) throws Exception {
        List.of(notes).forEach(shell::addNotification);
        // The first drain runs the queued incomingMessage calls, and the next two run whatever
        // those calls post in turn, such as showing windows.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static List<ShellNotificationWindow> shown() throws Exception {
        List<ShellNotificationWindow> shown = new ArrayList<>();
        // Window.getWindows and isShowing are read on the event thread so they agree with what the
        // store has shown.
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).stream()
                .filter(w -> w instanceof ShellNotificationWindow && w.isShowing())
                .forEach(w -> shown.add((ShellNotificationWindow) w)));
        return shown;
    }

    @Test
    void notesStackAtTheLowerRightForTheirTimeAndTheSameOneNotTwiceAtOnce() throws Exception {
        ShellNotification saved = note("Saved", false, 600);
        // The same note object is sent twice in a row; only one window may show for it.
        send(saved, saved, note("Linked", false, 20000));
        List<ShellNotificationWindow> shown = shown();
        assertEquals(List.of("Saved", "Linked"), shown.stream().map(w -> w.getNotification().getTitle()).collect(Collectors.toList()));
        Rectangle first = shown.get(0).getBounds();
        Rectangle second = shown.get(1).getBounds();
        // The pane's lower right corner in screen coordinates; the first window's lower right edge
        // must sit 20 pixels in from it on both axes.
        Point corner = new Point(pane.getWidth(), pane.getHeight());
        SwingUtilities.convertPointToScreen(corner, pane);
        assertEquals(corner.x - 20, first.x + first.width);
        assertEquals(corner.y - 20, first.y + first.height);
        // The second window stacks directly above the first, its bottom edge on the first's top
        // edge.
        assertEquals(first.y, second.y + second.height);
        // The duplicate also produced no second NOTE_ADDED event.
        assertEquals(List.of("NOTE_ADDED Saved", "NOTE_ADDED Linked"), events);

        // After 1000 ms the 600 ms note has closed, while the 20000 ms note is still shown.
        Thread.sleep(1000);
        assertEquals(List.of("Linked"), shown().stream().map(w -> w.getNotification().getTitle()).collect(Collectors.toList()));
        // Once its window has closed, the same note may show again, giving two windows.
        send(saved);
        assertEquals(2, shown().size(), "shown again once closed");
    }

    @Test
    void onlyNotesAskedForAreKeptAsUnreadUntilRead() throws Exception {
        ShellNotification kept = note("Kept", true, 20000);
        send(kept, note("Passing", false, 20000));
        // Only the note sent with the unread flag set is kept; the other one is only shown.
        assertEquals(List.of(kept), store.getAll());
        assertTrue(store.hasNoteOfCategory(Category.INFO));
        store.markAsRead(kept);
        assertTrue(store.isEmpty());
        assertTrue(events.contains("NOTE_REMOVED Kept"));
    }

    @Test
    void tooManyInAShortTimeAreHeldBack() throws Exception {
        // MAX_NOTIFICATIONS + 2 notes are sent one at a time in quick succession; the last two are
        // neither shown nor kept.
        for (int i = 0; i < NotificationRateLimit.MAX_NOTIFICATIONS + 2; i++) {
            send(note("Note " + i, true, 20000));
        }
        assertEquals(NotificationRateLimit.MAX_NOTIFICATIONS, shown().size());
        assertEquals(NotificationRateLimit.MAX_NOTIFICATIONS, store.getAll().size());
    }
}
