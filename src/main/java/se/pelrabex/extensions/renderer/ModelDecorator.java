package se.pelrabex.extensions.renderer;

/**
 * A plug-in that draws on top of models.
 */
public interface ModelDecorator {
}
