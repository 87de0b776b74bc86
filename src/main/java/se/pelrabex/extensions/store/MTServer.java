package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The repository server: report templates and workflow roles.
 */
public interface MTServer {

    MTPublishTemplate getDefaultPublishTemplate(String profileType);

    List<MTUserHeader> findMaintainersByModel(long modelID);

    List<MTUserHeader> findReviewersByModel(long modelID);

    List<MTUserHeader> findApproversByModel(long modelID);
}
