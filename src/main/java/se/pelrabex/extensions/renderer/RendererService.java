/*
 * Creates either a model renderer or a symbol renderer for a flavor string.
 */
package se.pelrabex.extensions.renderer;

/**
 * Creates the renderers of models and symbols.
 */
public interface RendererService {

    /** The flavor to pass to the create methods. */
    String getDefaultFlavor();

    ModelRenderer createModelRenderer(String flavor);

    DrawableRenderer createDrawableRenderer(String flavor);
}
