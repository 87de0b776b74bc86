/*
 * A stored symbol, with its type and the models linked to it as breakdowns.
 */
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol: it exists apart from models and may stand in several.
 */
public interface MTSymbol extends MTSymbolHeader {

    SymbolType getType();

    List<MTModelHeader> findBreakdownHeaders();
}
