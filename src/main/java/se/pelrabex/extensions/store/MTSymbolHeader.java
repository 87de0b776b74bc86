/*
 * A reference to a symbol by ID, with its title and variant; expand gives the full symbol.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A reference to a symbol.
 */
public interface MTSymbolHeader {

    long getID();

    /** The title in the current language, soft hyphens removed. */
    String getTitle();

    SymbolVariant getVariant();

    MTSymbol expand();
}
