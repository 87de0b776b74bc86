package se.pelrabex.extensions.renderer;

/**
 * Draws a model.
 */
public interface ModelRenderer {
}
