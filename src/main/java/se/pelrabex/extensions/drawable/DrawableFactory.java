package se.pelrabex.extensions.drawable;

/**
 * A plug-in that supplies drawables.
 */
public interface DrawableFactory {
}
