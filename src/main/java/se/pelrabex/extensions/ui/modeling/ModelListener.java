package se.pelrabex.extensions.ui.modeling;

/**
 * A plug-in that hears model changes.
 */
public interface ModelListener {
}
