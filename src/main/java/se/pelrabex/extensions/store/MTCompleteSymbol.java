/*
 * A symbol loaded in full, with the stored-object features of MTDataObject. It keeps titles and
 * translated flags per language, its attributes, the relations and models it takes part in, its
 * breakdown links and its linked documents. createRevision starts a new revision of a
 * revision-locked symbol and can throw MTRemoteChangeException.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol with its titles, attributes, relations and links.
 */
public interface MTCompleteSymbol extends MTSymbol, MTDataObject {

    String getTypeID();

    String getTitle(MTLanguage language);

    void setTitle(MTLanguage language, String title);

    /** The title in the current language as stored. */
    String getRawTitle();

    /** The title in the language is a translation of its own, not the text of the other languages. */
    boolean isTranslated(MTLanguage language);

    void setTranslated(MTLanguage language, boolean translated);

    String getPrefix();

    String getReferenceID();

    /**
     * Whether the user may read the symbol; the write check comes from MTDataObject.
     */
    boolean canUserRead();

    boolean isRevisionLocked();

    MTRevisionOperation createRevision() throws MTRemoteChangeException;

    /** The attributes that hold data in the current language and pass the filter. */
    Collection<MTAttribute> getAttributes(Predicate<MTAttribute> filter);

    /** IDs of the stored relations that start or end at this symbol. */
    List<Long> findEdgeIDs();

    /** The stored models the symbol stands in; true marks its home model. */
    Map<MTModelHeader, Boolean> findParticipatesInModels();

    Collection<String> getBreakdownUUIDs();

    Collection<Long> getConnectedDocumentIDs();

    List<String> getExtensionDocumentProviders();

    /**
     * The documents that one provider holds for the symbol, for each provider name that
     * getExtensionDocumentProviders lists.
     */
    Collection<Object> getExtensionDocuments(String provider);

    /** Changes the symbol's type, in every model that shows it. */
    void setVariant(SymbolVariant variant);
}
