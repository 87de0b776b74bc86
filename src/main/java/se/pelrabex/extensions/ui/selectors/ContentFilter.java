package se.pelrabex.extensions.ui.selectors;

/**
 * Filters the content of selectors.
 */
public interface ContentFilter {
}
