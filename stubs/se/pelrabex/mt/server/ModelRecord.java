package se.pelrabex.mt.server;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.WorkflowState;

/**
 * STAND-IN for the repository server (see RepositoryServer): the record of one model, kept as
 * models/&lt;id&gt;.properties in the server's folder. Keys: type, title, prefix, state, changed (an
 * ISO instant, the file's time when absent), owner, maintainers, reviewers, approvers,
 * subscribers (user IDs, comma-separated), translated (language codes), revision (1 when
 * absent), origin (set on an earlier revision: the ID of the model it was taken from), locked
 * (an earlier revision), lockedBy (the user who holds the edit lock) and breakdownOf (what the
 * model is the breakdown of: symbol UUIDs and "model UUID/from UUID/to UUID" of relations).
 */
public class ModelRecord {

    private final long id;
    final Properties values;

    ModelRecord(long id, Properties values) {
        this.id = id;
        this.values = values;
    }

    public long getID() {
        return id;
    }

    public String getTypeID() {
        return values.getProperty("type");
    }

    public String getTitle() {
        return values.getProperty("title", "");
    }

    public String getPrefix() {
        return values.getProperty("prefix");
    }

    public WorkflowState getState() {
        return WorkflowState.valueOf(values.getProperty("state", "DRAFT"));
    }

    /** When the workflow state last changed. */
    public Instant getChanged() {
        return Instant.parse(values.getProperty("changed"));
    }

    public int getRevision() {
        return Integer.parseInt(values.getProperty("revision", "1"));
    }

    /** The model that this record is an earlier revision of; 0 for a model itself. */
    public long getOrigin() {
        return Long.parseLong(values.getProperty("origin", "0"));
    }

    public boolean isLocked() {
        return Boolean.parseBoolean(values.getProperty("locked"));
    }

    public Set<String> getTranslated() {
        return list("translated");
    }

    public Set<String> getBreakdownOf() {
        return list("breakdownOf");
    }

    Set<String> list(String key) {
        return Arrays.stream(values.getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    void setList(String key, Set<String> ids) {
        values.setProperty(key, String.join(",", ids));
    }

    boolean has(RepositoryServer.Role role, String userID) {
        return list(role.key).contains(userID);
    }
}
