package se.pelrabex.extensions.type.rule;

/**
 * A plug-in that changes how models look.
 */
public interface ModelingLookAndFeel {
}
