/*
 * Offers the store to the extension framework as its content-selector factory. register makes one
 * factory and puts it into the framework under the ContentSelectorFactory interface name, with no
 * service properties. Only createSingleDocumentSourceSelector builds anything; each call makes a
 * fresh DocumentSourceSelector with its own list and listeners, all bound to the same store. Every
 * other creation method throws UnsupportedOperationException, and isContentFilterAvailable answers
 * false for any type.
 */
package se.pelrabex.mt.gui.selectors;

import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.extensions.xml.PluginContent;

/**
 * The program's content selectors, over the store. The drawing board picks documents only
 * (createSingleDocumentSourceSelector); the other kinds of selector are not offered.
 */
public class StoreContentSelectorFactory implements ContentSelectorFactory {

    /**
     * Shared by every selector the factory makes. Each selector reads the store's current
     * repository when it loads, not when it is made.
     */
    private final MTStore store;

    public StoreContentSelectorFactory(MTStore store) {
        this.store = store;
    }

    /** Registers a factory over the store as the ContentSelectorFactory service. */
    public static StoreContentSelectorFactory register(MTStore store) {
        StoreContentSelectorFactory factory = new StoreContentSelectorFactory(store);
        ExtensionFramework.registerService(ContentSelectorFactory.class.getName(), factory, null);
        return factory;
    }

    @Override
    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection) {
        // The allowMultiSelection flag is passed through, so this single selector may still return
        // several documents.
        return new DocumentSourceSelector(store, allowMultiSelection);
    }

    /**
     * Returns the exception rather than throwing it. Each method can then write throw
     * notOffered(), which the compiler sees as a throw statement, and that satisfies methods that
     * must return a value.
     */
    private static UnsupportedOperationException notOffered() {
        return new UnsupportedOperationException("This selector is not offered");
    }

    // @formatter:off
    @Override public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean m, List<MTLanguage> l) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDocumentSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDocumentSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDocumentSourceSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDocumentSourceSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDocumentTypeSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createDocumentTypeSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createLayerTypeSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createLayerTypeSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createListSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createListSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createModelSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createModelSelector(boolean m, MTQuery q) { throw notOffered(); }
    /**
     * The locked variants throw just as the plain ones do.
     */
    @Override public ContentSelector<MTQuery> createModelSelector(boolean m, boolean locked) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createModelSelector(boolean m, boolean locked, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createSymbolSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createSymbolSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createColorSchemeSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createColorSchemeSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createPublishProfileSelector(boolean m) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createPublishProfileSelector(boolean m, MTQuery q) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createPluginDataSelector(boolean m, PluginContent c) { throw notOffered(); }
    @Override public ContentSelector<MTQuery> createPluginDataSelector(boolean m, PluginContent c, MTQuery q) { throw notOffered(); }
    @Override public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType t, boolean a) { throw notOffered(); }
    @Override public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType t, boolean a) { throw notOffered(); }
    @Override public SingleSelector<MTDocumentHeader> createSingleDocumentSelector(boolean a) { throw notOffered(); }
    /**
     * Apart from the document selector, this is the only member that answers without throwing. It
     * returns false for any class, null included, so a caller that checks first never reaches
     * createContentFilter.
     */
    @Override public boolean isContentFilterAvailable(Class contentType) { return false; }
    @Override public ContentFilter createContentFilter(Class contentType) { throw notOffered(); }
    @Override public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType t, boolean a, MTLanguage l) { throw notOffered(); }
    @Override public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType t, boolean a, MTLanguage l) { throw notOffered(); }
    /**
     * This overload throws even though the one without a language works, so no language can be
     * passed to the document selector.
     */
    @Override public SingleSelector<Document> createSingleDocumentSourceSelector(boolean a, MTLanguage l) { throw notOffered(); }
    // @formatter:on
}
