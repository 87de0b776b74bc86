/*
 * The server side of the store, mostly keyed by model ID. It gives report templates by profile
 * type, each model's maintainers, reviewers and approvers, subscriptions, the edit lock and the
 * Approve page. It also holds the user's permission groups, one of which is current.
 */
package se.pelrabex.extensions.store;

import java.net.URI;
import java.util.List;

/**
 * The repository server: report templates, workflow roles and the subscribers of models.
 */
public interface MTServer {

    /**
     * The server's default report template for a profile type, such as the one
     * PublishService.getProfileType names.
     */
    MTPublishTemplate getDefaultPublishTemplate(String profileType);

    List<MTUserHeader> findMaintainersByModel(long modelID);

    List<MTUserHeader> findReviewersByModel(long modelID);

    List<MTUserHeader> findApproversByModel(long modelID);

    /** Whether the signed-in user hears of the model's changes. */
    boolean isSubscribed(long modelID);

    /** Adds the signed-in user to the model's subscribers, or removes the user from them. */
    void setSubscribed(long modelID, boolean subscribed);

    /** The web address of the server's Approve page for the model, or null when the server has none. */
    URI getApproveAddress(long repositoryID, long modelID, long workspaceID);
    /** The user who holds the model's edit lock, null while nobody does. */
    MTUserHeader findEditLock(long modelID);

    /** Takes the model's edit lock for the signed-in user, or releases it; false when another user holds it. */
    boolean setEditLock(long modelID, boolean locked);
    /** The signed-in user's permission groups. */
    List<MTPermissionGroup> findPermissionGroups();

    /** The group the user works in now. */
    MTPermissionGroup getPermissionGroup();

    /**
     * Makes the group current, so getPermissionGroup returns it afterwards.
     */
    void setPermissionGroup(MTPermissionGroup group);
}
