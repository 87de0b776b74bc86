/*
 * A drawable form of a symbol type, with an ID, a name and its owning type.
 */
package se.pelrabex.extensions.type;

/**
 * A way to draw a symbol type; what the palette places.
 */
public interface SymbolVariant {

    String getID();

    String getName();

    SymbolType getType();
}
