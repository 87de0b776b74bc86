/*
 * Looks up symbols one or many at a time; only the header look-up declares MTAccessException.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * Finds stored symbols by ID.
 */
public interface MTSymbolStore {

    MTSymbol findSymbol(long id);

    List<MTSymbol> findSymbols(List<Long> ids);

    List<MTSymbolHeader> findSymbolHeaders(List<Long> ids) throws MTAccessException;
}
