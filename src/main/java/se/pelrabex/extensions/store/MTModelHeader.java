/*
 * A reference to a stored model by ID and UUID, with its title, prefix, type and workflow state;
 * load returns the full model.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

/**
 * A reference to a model.
 */
public interface MTModelHeader {

    long getID();

    String getUUID();

    String getTitle();

    String getPrefix();

    ModelType getType();

    String getTypeID();

    WorkflowState getWorkflowState();

    MTCompleteModel load();
}
