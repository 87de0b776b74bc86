/*
 * Answers whether an object may be edited at this moment.
 */
package se.pelrabex.extensions.store;

/**
 * Whether an object may be edited now.
 */
public interface EditState {

    boolean isEditable();
}
