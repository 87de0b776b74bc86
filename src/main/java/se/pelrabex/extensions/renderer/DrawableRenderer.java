package se.pelrabex.extensions.renderer;

/**
 * Draws symbols.
 */
public interface DrawableRenderer {
}
