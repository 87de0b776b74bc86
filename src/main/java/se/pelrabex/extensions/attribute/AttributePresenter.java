package se.pelrabex.extensions.attribute;

/**
 * A plug-in that shows attributes.
 */
public interface AttributePresenter {
}
