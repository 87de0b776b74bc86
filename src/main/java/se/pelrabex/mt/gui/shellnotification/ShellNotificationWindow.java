/*
 * Builds a borderless window for one notification: an icon chosen by category, a bold title and an
 * optional message, both wrapped as HTML at a fixed width. showFor creates it on the event thread
 * and hands it back in a future, or an empty Optional when there is no visible owner. A Swing
 * timer disposes the window after the given duration; it starts when the window opens and stops
 * when it closes. A click on the panel disposes it sooner.
 */
package se.pelrabex.mt.gui.shellnotification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The small window that shows one notification. It is made hidden; whoever places it shows it, and
 * it closes itself (disposes) when its time is up or when it is clicked.
 */
public class ShellNotificationWindow extends JWindow {

    private static final int TEXT_WIDTH = 240;

    private final ShellNotification notification;

    private ShellNotificationWindow(ShellNotification notification, JFrame owner, Duration duration) {
        super(owner);
        this.notification = notification;
        // Not focusable, so showing the window does not take keyboard focus from the owner frame.
        setFocusableWindowState(false);
        JPanel panel = new JPanel(new BorderLayout(10, 4));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIColorScheme.PELRABEX_WINDOW_BORDER),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        panel.add(new JLabel(new HiDpiIcon(URLS.createURL(
                "icon:o24/notification_" + notification.getCategory().name().toLowerCase() + ".png"))), BorderLayout.WEST);
        JLabel title = new JLabel(html(notification.getTitle()));
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        JPanel texts = new JPanel(new BorderLayout(0, 4));
        texts.setOpaque(false);
        texts.add(title, BorderLayout.NORTH);
        String message = notification.getMessage();
        // Without a message only the title shows; a null message and an empty one are treated
        // alike.
        if (message != null && !message.isEmpty()) {
            JLabel text = new JLabel(html(message));
            text.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
            texts.add(text, BorderLayout.CENTER);
        }
        panel.add(texts, BorderLayout.CENTER);
        setContentPane(panel);
        // Packed here, so its size is known before whoever shows it places it.
        pack();
        // Timer takes an int delay, so longer durations are cut to Integer.MAX_VALUE milliseconds.
        // setRepeats(false) makes it fire only once.
        Timer timer = new Timer((int) Math.min(Integer.MAX_VALUE, duration.toMillis()), e -> dispose());
        timer.setRepeats(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Counting starts when the window opens, so time spent hidden before being shown
                // does not count.
                timer.start();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Stopping the timer on close keeps it from calling dispose again after a click
                // has already closed the window.
                timer.stop();
            }
        });
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                dispose();
            }
        });
    }

    /** Texts wrap at the window's width. */
    private static String html(String text) {
        return "<html><body style='width:" + TEXT_WIDTH + "px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>";
    }

    /**
     * Makes the window for the notification on the event thread, and completes there (at once when
     * called on it, so that the caller knows of the window before the next notification): empty
     * when the owner is not on screen.
     */
    public static CompletableFuture<Optional<ShellNotificationWindow>> showFor(ShellNotification notification,
            JFrame owner, Duration duration) {
        Supplier<Optional<ShellNotificationWindow>> make = () -> owner == null || !owner.isShowing()
                ? Optional.empty() : Optional.of(new ShellNotificationWindow(notification, owner, duration));
        // On the event thread the window is made at once and the future is already complete.
        // Elsewhere the work is queued, and the future completes later on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            return CompletableFuture.completedFuture(make.get());
        }
        CompletableFuture<Optional<ShellNotificationWindow>> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> result.complete(make.get()));
        return result;
    }

    public ShellNotification getNotification() {
        return notification;
    }
}
