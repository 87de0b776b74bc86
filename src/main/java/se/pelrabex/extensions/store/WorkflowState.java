/*
 * The workflow states of a model, each of which can name its small icon.
 */
package se.pelrabex.extensions.store;

/**
 * Where a model is in its workflow.
 */
public enum WorkflowState {
    DRAFT, NEW, EDITABLE, UNDER_REVISION, UNDER_REVIEW, UNDER_APPROVAL, ARCHIVED;

    /** The name of the state's small icon, such as "wf_small_draft.png". */
    public String getSmallIconName() {
        // For example, UNDER_REVIEW gives wf_small_under_review.png: the name is lowercased and
        // its underscores are kept.
        return "wf_small_" + name().toLowerCase() + ".png";
    }
}
