/*
 * Identifies a model-type plug-in by UUID, as model types report through definedBy.
 */
package se.pelrabex.extensions.type;

import java.util.UUID;

/**
 * A plug-in that defines model types.
 */
public interface ModelExtension {

    UUID getUUID();
}
