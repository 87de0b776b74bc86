package se.pelrabex.extensions.ui;

/**
 * A plug-in with help actions.
 */
public interface HelpActionProvider {
}
