/*
 * Holds an immutable notification built only through the static factory. Each instance gets a
 * random UUID string as its id when created, so two notifications with equal text still have
 * separate ids.
 */
package se.pelrabex.extensions.ui;

import java.util.UUID;

/**
 * A message that the shell shows for a while, and keeps as unread if asked to.
 */
public class ShellNotification {

    /**
     * INFO is the only category so far.
     */
    public enum Category {
        INFO
    }

    /**
     * Generated per instance, so the id does not depend on the content.
     */
    private final String id = UUID.randomUUID().toString();
    private final Category category;
    private final String title;
    private final String message;
    private final boolean showAsUnread;
    private final long duration;

    /**
     * Private, so instances come only from newShellNotification. No argument is checked, so null
     * texts pass through.
     */
    private ShellNotification(Category category, String title, String message, boolean showAsUnread, long duration) {
        this.category = category;
        this.title = title;
        this.message = message;
        this.showAsUnread = showAsUnread;
        this.duration = duration;
    }

    /** duration is how long it shows, in milliseconds. */
    public static ShellNotification newShellNotification(Category category, String title, String message,
            boolean showAsUnread, long duration) {
        return new ShellNotification(category, title, message, showAsUnread, duration);
    }

    public String getId() {
        return id;
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isShowAsUnread() {
        return showAsUnread;
    }

    public long getDuration() {
        return duration;
    }
}
