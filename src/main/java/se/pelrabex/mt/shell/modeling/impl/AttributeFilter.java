package se.pelrabex.mt.shell.modeling.impl;

/**
 * Chooses the attributes an editor page shows.
 */
public interface AttributeFilter {
}
