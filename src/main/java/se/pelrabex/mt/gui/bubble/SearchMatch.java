/*
 * Holds one completion row: the symbol's store ID, title, optional prefix, status text,
 * other-model list and icon. SearchMatchListFactory fills it, and the controller reads only getID
 * once the user chooses a symbol. Instances never change after construction.
 */
package se.pelrabex.mt.gui.bubble;

import java.util.Optional;

import javax.swing.Icon;

/**
 * An existing symbol that the name typed in a bubble matches: a row of its completion list.
 */
public class SearchMatch {

    private final long id;
    private final String title;
    private final String prefix;
    private final String status;
    private final String categories;
    private final Icon icon;

    public SearchMatch(long id, String title, String prefix, String status, String categories, Icon icon) {
        this.id = id;
        this.title = title;
        this.prefix = prefix;
        this.status = status;
        this.categories = categories;
        this.icon = icon;
    }

    /** The symbol's store ID. */
    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Optional<String> getPrefix() {
        // Null and empty prefixes both give an empty Optional, so callers need only one check.
        return Optional.ofNullable(prefix).filter(p -> !p.isEmpty());
    }

    /** Where the symbol stands with respect to the edited model; empty when nothing to tell. */
    public String getStatus() {
        return status;
    }

    /** The other models the symbol stands in, comma separated; may be empty. */
    public String getCategories() {
        return categories;
    }

    public Icon getIcon() {
        return icon;
    }
}
