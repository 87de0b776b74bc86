/*
 * The current repository's catalogue: attribute types by UUID or by symbol or model type, named
 * variables, saved lists per symbol type, documents and layer types. New documents come from
 * createDocument.
 */
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.documents.Document;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The repository: attribute types, variables, saved lists and documents.
 */
public interface MTRepository {

    String getUUID();

    MTAttributeType findAttributeType(String uuid);

    List<MTAttributeType> findAttributeTypes(SymbolType type);

    List<MTAttributeType> findAttributeTypes(ModelType type);

    List<MTVariable> findVariables(String name);

    /**
     * Saved lists for a symbol type, given the type's ID string.
     */
    List<MTList> findListsFor(String symbolTypeID);

    /** A new document, stored on its first save. */
    MTDocument createDocument(String uuid);

    /** The stored documents, which models and symbols may link to. */
    List<Document> findDocuments();

    /** The kinds of layer that vertices lie on. */
    List<MTLayerType> getLayerTypes();
}
