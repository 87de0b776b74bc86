/*
 * Declares factories for the repository pickers. Most kinds come in a pair, one taking only
 * selectionMandatory and one also taking an MTQuery. All of these return a ContentSelector typed
 * by MTQuery, so their result is a query rather than items; languages are the exception, typed by
 * a list of MTLanguage. The createSingle methods instead return a SingleSelector of headers or
 * documents, filtered by a symbol or model type, each with allowMultiSelection and some with a
 * language. Content filters are requested by class, and isContentFilterAvailable pairs with
 * createContentFilter.
 */
package se.pelrabex.extensions.ui.selectors;

import java.util.List;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.PluginContent;

/**
 * Creates the user interfaces that pick repository content.
 */
public interface ContentSelectorFactory {

    /**
     * Language pickers yield a list of MTLanguage, not a query. The second overload also takes a
     * list of languages.
     */
    ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory);

    ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory,
            List<MTLanguage> selectedLanguages);

    ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createListSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createListSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, MTQuery query);

    /**
     * Model selectors add a third and a fourth form with enableLockedRevisions; when both are
     * given, that flag comes before the query.
     */
    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enableLockedRevisions);

    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enableLockedRevisions,
            MTQuery query);

    ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory, MTQuery query);

    /**
     * Plug-in data pickers take a PluginContent in both forms; there is no form without it.
     */
    ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content);

    ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content, MTQuery query);

    /**
     * Returns a SingleSelector whose getSelectedContent gives a list, and allowMultiSelection is
     * passed alongside the symbol type.
     */
    SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection);

    SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection);

    SingleSelector<MTDocumentHeader> createSingleDocumentSelector(boolean allowMultiSelection);

    SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection);

    /**
     * Takes a raw Class. Callers can check availability here before calling createContentFilter
     * for the same type.
     */
    boolean isContentFilterAvailable(Class contentType);

    ContentFilter createContentFilter(Class contentType);

    /**
     * These are the single selectors above with an added MTLanguage. There is no language form for
     * the document header selector.
     */
    SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection,
            MTLanguage selectedLanguage);

    SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection,
            MTLanguage selectedLanguage);

    SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection,
            MTLanguage selectedLanguage);
}
