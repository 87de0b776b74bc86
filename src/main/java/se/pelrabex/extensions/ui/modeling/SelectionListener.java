package se.pelrabex.extensions.ui.modeling;

/**
 * A plug-in that hears selection changes.
 */
public interface SelectionListener {
}
