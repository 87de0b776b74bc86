/*
 * Wraps a ModelRecord that the server listed, together with the RepositoryServer it came from, as
 * a ModelReference. The model's own values (ID, title, prefix, state, revision) are read from the
 * record on each call, while repository and workspace IDs and titles come from the server. The
 * time since the last status change is measured once, when the reference is built. Equality and
 * hash code go by the model ID alone.
 */
package se.pelrabex.mt.drawingboard.server;

import java.time.Duration;
import java.time.Instant;

import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.server.ModelRecord;
import se.pelrabex.mt.server.RepositoryServer;

/**
 * A model as the server listed it; two references to one model are equal.
 */
final class ServerModelReference implements ModelReference {

    private final ModelRecord record;
    private final RepositoryServer server;
    private final Duration sinceChange;

    ServerModelReference(ModelRecord record, RepositoryServer server) {
        this.record = record;
        this.server = server;
        // Measured from the record's change time to the moment of construction and never updated,
        // so a reference built one hour after the change keeps reporting one hour however long it
        // is held.
        this.sinceChange = Duration.between(record.getChanged(), Instant.now());
    }

    @Override
    public long getID() {
        return record.getID();
    }

    @Override
    public long getRepositoryID() {
        return server.getRepositoryID();
    }

    @Override
    public long getWorkspaceID() {
        return server.getWorkspaceID();
    }

    @Override
    public String getTitle() {
        return record.getTitle();
    }

    @Override
    public String getPrefix() {
        return record.getPrefix();
    }

    @Override
    public WorkflowState getWorkflowState() {
        return record.getState();
    }

    @Override
    public Duration getTimeSinceStatusChange() {
        return sinceChange;
    }

    @Override
    public String getRepositoryTitle() {
        return server.getRepositoryTitle();
    }

    @Override
    public String getWorkspaceTitle() {
        return server.getWorkspaceTitle();
    }

    /** A draft has no revision yet. */
    @Override
    public Integer getRevision() {
        // Boxed so a DRAFT can report null; every other state passes the record's revision through
        // unchanged.
        return record.getState() == WorkflowState.DRAFT ? null : record.getRevision();
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts any ModelReference implementation, so a reference of another class with the same
        // ID counts as equal to this one.
        return obj instanceof ModelReference && ((ModelReference) obj).getID() == getID();
    }

    @Override
    public int hashCode() {
        // Hashes the same ID that equals compares, so equal references always share a hash bucket.
        return Long.hashCode(getID());
    }

    @Override
    public String toString() {
        // A reference renders as its bare title wherever it is turned into text.
        return getTitle();
    }
}
