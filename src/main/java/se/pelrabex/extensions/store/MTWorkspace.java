/*
 * Creates new models and symbols under a given UUID, finds models by reference ID or by prefix,
 * finds symbol IDs by title, and starts queries.
 */
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The workspace that holds the models and symbols.
 */
public interface MTWorkspace {

    /** A new model, stored on its first save. */
    MTCompleteModel createModel(ModelType type, String uuid);

    /** A new symbol, stored on its first save. */
    MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid);

    MTModelHeader findModelByReferenceID(String referenceID);

    MTModelHeader findModelByPrefix(String prefix);

    /** IDs of the stored symbols titled name (soft hyphens ignored) in one of the languages. */
    List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exactMatch, boolean caseSensitive);

    /**
     * Starts a query: call symbols, select the IDs, then execute it to get the result.
     */
    MTQuery createQuery();
}
