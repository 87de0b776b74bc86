/*
 * Holds the string value of a named repository variable.
 */
package se.pelrabex.extensions.store;

/**
 * A named repository value, such as the root of external documents.
 */
public interface MTVariable {

    String getValue();
}
