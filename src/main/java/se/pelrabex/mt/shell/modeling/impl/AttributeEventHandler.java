package se.pelrabex.mt.shell.modeling.impl;

/**
 * Hears of attribute edits in an editor page.
 */
public interface AttributeEventHandler {
}
