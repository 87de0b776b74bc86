package se.pelrabex.extensions.drawable;

/**
 * Carries the drawable setting as a service property.
 */
public interface DrawableSetting {
}
