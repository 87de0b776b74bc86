package se.pelrabex.extensions.attribute;

/**
 * A plug-in that sums attributes up.
 */
public interface AttributeAggregator {
}
