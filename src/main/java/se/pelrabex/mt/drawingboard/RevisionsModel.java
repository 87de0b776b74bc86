/*
 * Holds one opened model with its own list of revision headers, and the store used to turn a
 * header into a full model. refresh() rebuilds the list from the model. getCurrentRevision() picks
 * the highest revision number from that list. dispose() only empties the list.
 */
package se.pelrabex.mt.drawingboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;

/**
 * The model open in a page, with its revisions.
 */
public class RevisionsModel {

    private final MTStore store;
    private final MTCompleteModel model;
    private final List<MTRevisionInfo> revisions;

    public RevisionsModel(MTStore store, MTCompleteModel model, List<MTRevisionInfo> revisions) {
        this.store = store;
        this.model = model;
        // Copied, so later changes to the caller's list do not reach this object.
        this.revisions = new ArrayList<>(revisions);
    }

    public MTCompleteModel getModel() {
        return model;
    }

    public void dispose() {
        revisions.clear();
    }

    /** Reads the model's revisions again, as a workflow move may have started a new one. */
    public void refresh() {
        revisions.clear();
        revisions.addAll(model.findRevisions());
    }

    /** The newest revision of the model; the model's own where no revisions were found. */
    public MTRevisionInfo getCurrentRevision() {
        // The highest revision number wins, so revisions 1, 2 and 4 give 4. An empty list, which
        // is also the state after dispose(), falls back to model.getRevision().
        return revisions.stream().max(Comparator.comparingInt(MTRevisionInfo::getRevision)).orElse(model.getRevision());
    }

    /** The model's revisions, the first one first. */
    public List<MTRevisionInfo> getRevisions() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(revisions);
    }

    /** The stored model of the revision, null where the store does not hold it. */
    public MTModel findModel(MTRevisionInfo revision) {
        // Looks the revision up by its ID in the store's model store.
        return store.getModelStore().findModel(revision.getID());
    }
}
