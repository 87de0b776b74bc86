/*
 * Receives shell notifications, keeps the ones flagged as unread in a list that state listeners
 * hear about, and pops each accepted one up as a window stacked upward from the lower right corner
 * of the first scroll pane found in the shell frame. incomingMessage checks each notification
 * against the rate limit and against open windows with the same id, records it, asks
 * ShellNotificationWindow for a window and positions that window once the request completes. Shown
 * windows are kept in display order so that each new one can be placed above the newest, and the
 * shared cleaner drops a window from that list when it closes. markAsRead and the query methods
 * read or change only the unread list, never the windows.
 */
package se.pelrabex.mt.gui.shellnotification;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.drawingboard.MainFrame;

/**
 * This class keeps track of incoming notifications, and is responsible for
 * popup behavior, according to rate limitations.
 */
public class ShellNotificationStore {

    /**
     * Kinds of change passed to state listeners: NOTE_ADDED from incomingMessage for every
     * notification past the rate limit and duplicate check, and NOTE_REMOVED from markAsRead.
     */
    public enum StateAction {
        NOTE_ADDED,
        NOTE_REMOVED,
    }

    private final static Logger LOG =
            Logger.getLogger( ShellNotificationStore.class.getName() );

    private final Shell shell;
    /**
     * Notifications whose isShowAsUnread flag was set when they arrived, in arrival order; only
     * markAsRead and clear take entries out.
     */
    private final List<ShellNotification> unread;
    private final List<BiConsumer<StateAction, ShellNotification> > listeners;
    /**
     * Windows that have been positioned and shown and are not yet closed, oldest first; the last
     * entry is the anchor above which the next window is stacked, and the duplicate id check looks
     * only here.
     */
    private final List<ShellNotificationWindow> windows;
    /**
     * Consulted first for every incoming notification; when it refuses, the notification is
     * dropped entirely: it is not stored, shown or reported to listeners.
     */
    private final NotificationRateLimit rateLimit;

    public ShellNotificationStore( final Shell shell ) {
        this.unread = new ArrayList<>();
        this.listeners = new ArrayList<>();
        this.windows = new ArrayList<>();
        this.rateLimit = new NotificationRateLimit();
        this.shell = shell;
    }

    /**
     * Searches {@code root} for a scroll pane, above which to place the
     * notification window.
     *
     * @param root Top level container to search in.
     */
    private Optional<JComponent> findSuitablePane( final Container root ) {
        // TODO This is a quick hack, that finds a suitable parent component, by looking
        //      in simple panes. Improve this to pick a more suitable parent component,
        //      if possible.
        Deque<Container> queue = new ArrayDeque<>();
        // push and poll both work at the head of the deque, so the search is depth first: the most
        // recently pushed container is examined next, and the children of a container are visited
        // last to first.
        queue.push( root );
        while( !queue.isEmpty() ) {
            final Container current = queue.poll();
            // root itself is tested before any child, and the first scroll pane reached is
            // returned without looking inside it.
            if( current instanceof JScrollPane ) {
                return Optional.of( (JScrollPane) current );
            }
            for( Component child : current.getComponents() ) {
                if( child instanceof Container ) {
                    queue.push( (Container) child );
                }
            }
        }
        // Reached only when no scroll pane exists anywhere under root, in which case
        // incomingMessage never shows the window.
        return Optional.empty();
    }

    /**
     * A window closed listener, that removes itself.
     */
    private final WindowAdapter cleaner = new WindowAdapter() {
        // A single listener instance is shared by every shown window; on close it detaches itself
        // from that window and removes the window from windows, so the next notification stacks
        // above the newest window still open.
        @Override
        public void windowClosed( WindowEvent e ) {
            e.getWindow().removeWindowListener( this );
            windows.remove( e.getWindow() );
        }
    };

    public void incomingMessage( final ShellNotification notification ) {

        // The rate limit is asked before the duplicate check, so duplicates also pass through
        // acceptNotification.
        if( !rateLimit.acceptNotification() ) {
            return;
        }
        // A duplicate id is caught only while a window for it is tracked; a repeat arriving after
        // that window closed, or before the earlier showFor has completed, passes and is added to
        // unread again when flagged.
        if( windows.stream()
                .map( ShellNotificationWindow::getNotification )
                .anyMatch( n -> n.getId().equals( notification.getId() ) ) ) {
            return;
        }

        if( notification.isShowAsUnread() ) {
            this.unread.add( notification );
        }

        // 10, or in case of MainFrame, 20, pixels from the lower right corner
        final int baseOffset = shell.getShellFrame() instanceof MainFrame ? 20 : 10;

        // The window arrives later, through the completion callback below, whereas the listeners
        // at the end of this method are told at once, before the window is necessarily placed.
        ShellNotificationWindow.showFor( notification, shell.getShellFrame(),
                Duration.ofMillis( notification.getDuration() ) )
                .whenComplete( (winMaybe, ex) -> {
                    winMaybe.ifPresent( win -> {

                        // Find suitable position for the new notification
                        findSuitablePane( shell.getShellFrame().getContentPane() )
                                .ifPresent( relativeComponent -> {

                                    final Point offset;
                                    // With no open window the new one sits baseOffset pixels above
                                    // the bottom edge of the pane.
                                    if( windows.isEmpty() ) {
                                        offset = new Point( 0, baseOffset );
                                    } else {
                                        // Otherwise offset.y is the distance from the bottom of
                                        // the pane to the top of the newest window, so subtracting
                                        // it and the new height puts the new bottom edge on the
                                        // old top edge. Example: pane lower right at (1000, 800),
                                        // base offset 10, a first 300x100 window lands at (690,
                                        // 690); the next gets offset (310, 110), x is reset to 10,
                                        // and it lands at (690, 590).
                                        offset = offset( windows.get( windows.size() - 1 ),
                                                relativeComponent );
                                    }
                                    // The x from offset() is discarded so that every window keeps
                                    // the same right margin wherever the previous one sat.
                                    offset.x = baseOffset;  // NB: constant horizontal offset

                                    final Dimension size = win.getSize();
                                    final Point lowerRight = relativeLowerRight( relativeComponent );
                                    final Point location = new Point(
                                            lowerRight.x - size.width - offset.x,
                                            lowerRight.y - size.height - offset.y );
                                    win.setLocation( location );
                                    win.setVisible( true );  // make visible

                                    // Only windows that found a pane and were shown get the
                                    // cleaner and are tracked; without a pane the window is
                                    // neither placed, shown nor tracked.
                                    win.addWindowListener( cleaner );
                                    windows.add( win );
                                } );
                    } );
                } );

        // Fired for every notification that passed both checks, whether or not it was stored as
        // unread and whether or not a window appears.
        listeners.stream().forEach( listener -> {
            listener.accept( StateAction.NOTE_ADDED, notification );
        } );

    }

    /**
     * Calculates the offset of the location of {@code win} from the lower right
     * corner of {@code relative}.
     */
    public static Point offset( final Window win, final JComponent relative ) {
        // Returns the lower right corner minus the top-left screen corner of the window, so both
        // components are positive when the window lies above and left of that corner.
        final Point lowerRight = relativeLowerRight( relative );
        try {
            // getLocationOnScreen throws IllegalComponentStateException when the window is not
            // showing on screen.
            final Point location = win.getLocationOnScreen();
            return new Point( lowerRight.x - location.x, lowerRight.y - location.y );
        } catch( IllegalComponentStateException ex ) {
            // A window that is not on screen is treated as if it were at (0, 0), so the result is
            // the corner itself, for example (1000, 800).
            return new Point( lowerRight.x, lowerRight.y );
        }
    }

    /**
     * Calculates the absolute lower right corner, for a given component.
     */
    private static Point relativeLowerRight( final JComponent relative ) {
        // getLocation gives a new Point in parent coordinates; the corner is built there and then
        // converted to screen coordinates, which setLocation on a top-level window and
        // getLocationOnScreen both use.
        final Point lowerRight = relative.getLocation();
        lowerRight.x += relative.getBounds().width;
        lowerRight.y += relative.getBounds().height;
        SwingUtilities.convertPointToScreen( lowerRight, relative.getParent() );
        return lowerRight;
    }

    /**
     * Removes a message from the history, without closing the popup.
     */
    public void markAsRead( final ShellNotification notification ) {
        // Removes the first equal entry; listeners get NOTE_REMOVED even if the notification was
        // not in the list, and any open window for it stays open.
        this.unread.remove( notification );
        listeners.stream().forEach( listener -> {
            listener.accept( StateAction.NOTE_REMOVED, notification );
        } );
    }

    public boolean hasNoteOfCategory( final ShellNotification.Category c ) {
        // Categories are compared by reference with ==, not with equals.
        return unread.stream().anyMatch( note -> note.getCategory() == c );
    }

    public List<ShellNotification> filter( final ShellNotification.Category c ) {
        // Returns a new list in arrival order; changing it does not affect the store.
        return unread.stream().filter( note -> note.getCategory() == c )
                .collect( Collectors.toList() );
    }

    public List<ShellNotification> getAll() {
        // A copy, so callers cannot alter the unread list through it.
        return new ArrayList<>( unread );
    }

    public void clear() {
        // Empties the unread list without telling listeners, unlike markAsRead.
        this.unread.clear();
    }

    public  boolean isEmpty() {
        return unread.isEmpty();
    }

    public void addStateListener( final BiConsumer<StateAction, ShellNotification> listener ) {
        // A listener added twice is called twice for each change.
        this.listeners.add( listener );
    }

    public void removeStateListener(
            final BiConsumer<StateAction, ShellNotification> listener ) {
        // Removes one registration of an equal listener; a listener added twice stays registered
        // once.
        this.listeners.remove( listener );
    }

}
