/*
 * A layer that a vertex lies on, known by its layer type.
 */
package se.pelrabex.extensions.store;

/**
 * The layer a vertex lies on.
 */
public interface MTLayer {

    MTLayerType getLayerType();
}
