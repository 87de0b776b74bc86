package se.pelrabex.extensions.ui.selectors;

/**
 * A user interface that picks content.
 */
public interface ContentSelector<T> {
}
