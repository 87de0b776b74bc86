/*
 * Hands out UI content selectors by passing every request straight through to another
 * ContentSelectorFactory, with one exception that it remembers. That exception is the single
 * document source selector without a language: the first call asks the wrapped factory for a
 * SingleSelector<Document> and stores it, and later calls return that same object. All other
 * overloads create their result through the wrapped factory on each call, including the document
 * source overload that takes a language. The only state is the wrapped factory, fixed at
 * construction, and the single cached selector, which is filled lazily and never cleared.
 */
package se.pelrabex.mt.drawingboard;

import java.util.List;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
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
 * The class holds one cache slot per instance. Callers that need the document source selector
 * reused must keep and share the same factory instance, because a new wrapper starts with an empty
 * cache.
 */
public class WrappedCachingSelectorFactory implements ContentSelectorFactory {

  /**
   * Target of every call. It is set once in the constructor and never replaced, and no method
   * checks it for null before calling through it.
   */
  private final ContentSelectorFactory wrappedFactory;
  /**
   * Holds the first non-null result of createSingleDocumentSourceSelector(boolean) and is null
   * until then. No method resets it, so it lives as long as this factory.
   */
  private SingleSelector<Document> cachedDocumentSelector;

  /**
   * Create a selector factory object that delegates to a wrapped
   * factory and caches some of the selectors it creates.
   *
   * Currently, this caching mechanism supports caching
   * for a single document source selector.
   *
   * @param toWrap ContentSelectorFactory specifying a wrapped
   *               content selector factory reference.
   */
  public WrappedCachingSelectorFactory(ContentSelectorFactory toWrap) {
    // The reference is stored as given. toWrap must be non-null, because every factory method
    // dereferences it directly.
    this.wrappedFactory = toWrap;
  }

  /**
   * Language selectors are not cached: each call builds a new selector through the wrapped
   * factory, with the arguments passed unchanged.
   */
  @Override
  public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createLanguageSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory,
                                                                  List<MTLanguage> selectedLanguages) {
    return this.wrappedFactory.createLanguageSelector(selectionMandatory, selectedLanguages);
  }

  @Override
  public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createDescriptionTypeSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory,
                                                                MTQuery query) {
    return this.wrappedFactory.createDescriptionTypeSelector(selectionMandatory, query);
  }

  /**
   * The document, document source, type, layer, list and model selectors below follow the same
   * pattern: one wrapped call per request, with no state touched here.
   */
  @Override
  public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createDocumentSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory,
                                                         MTQuery query) {
    return this.wrappedFactory.createDocumentSelector(selectionMandatory, query);
  }

  /**
   * This query-based document source selector is separate from the cached single selector further
   * down, and it is created anew on every call.
   */
  @Override
  public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createDocumentSourceSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory,
                                                               MTQuery query) {
    return this.wrappedFactory.createDocumentSourceSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createDocumentTypeSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory,
                                                             MTQuery query) {
    return this.wrappedFactory.createDocumentTypeSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createLayerTypeSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory,
                                                          MTQuery query) {
    return this.wrappedFactory.createLayerTypeSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createListSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory,
                                                     MTQuery query) {
    return this.wrappedFactory.createListSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createModelSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory,
                                                      MTQuery query) {
    return this.wrappedFactory.createModelSelector(selectionMandatory, query);
  }

  /**
   * The model overloads differ only in which optional arguments they forward.
   * enableLockedRevisions and query reach the wrapped factory exactly as received.
   */
  @Override
  public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory,
                                                      boolean enableLockedRevisions) {
    return this.wrappedFactory.createModelSelector(selectionMandatory, enableLockedRevisions);
  }

  @Override
  public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory,
                                                      boolean enableLockedRevisions,
                                                      MTQuery query) {
    return this.wrappedFactory.createModelSelector(selectionMandatory, enableLockedRevisions, query);
  }

  @Override
  public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createSymbolSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory,
                                                       MTQuery query) {
    return this.wrappedFactory.createSymbolSelector(selectionMandatory, query);
  }

  /**
   * Color scheme and publish profile selectors are likewise forwarded, with the optional query
   * passed as received and nothing kept.
   */
  @Override
  public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createColorSchemeSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory,
                                                            MTQuery query) {
    return this.wrappedFactory.createColorSchemeSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory) {
    return this.wrappedFactory.createPublishProfileSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory,
                                                               MTQuery query) {
    return this.wrappedFactory.createPublishProfileSelector(selectionMandatory, query);
  }

  /**
   * The PluginContent object is forwarded untouched, so whatever it describes is interpreted only
   * by the wrapped factory.
   */
  @Override
  public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory,
                                                           PluginContent content) {
    return this.wrappedFactory.createPluginDataSelector(selectionMandatory, content);
  }

  @Override
  public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory,
                                                           PluginContent content,
                                                           MTQuery query) {
    return this.wrappedFactory.createPluginDataSelector(selectionMandatory, content, query);
  }

  /**
   * Single-selector requests for symbols, models and document headers are also uncached; only the
   * document source variant below keeps its result.
   */
  @Override
  public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(final SymbolType type,
                                                                   final boolean allowMultiSelection) {
    return this.wrappedFactory.createSingleSymbolSelector(type, allowMultiSelection);
  }
  @Override
  public SingleSelector<MTModelHeader> createSingleModelSelector(final ModelType type,
                                                                 final boolean allowMultiSelection) {
    return this.wrappedFactory.createSingleModelSelector(type, allowMultiSelection);
  }

  @Override
  public SingleSelector<MTDocumentHeader> createSingleDocumentSelector(final boolean allowMultiSelection) {
    return this.wrappedFactory.createSingleDocumentSelector(allowMultiSelection);
  }

  /**
   * Returns one shared instance. For example, a first call with true creates and stores a
   * selector, and a second call with false returns that same stored selector. The first call that
   * yields a non-null selector decides the result, and the argument of any later call has no
   * effect.
   */
  @Override
  public SingleSelector<Document> createSingleDocumentSourceSelector(final boolean allowMultiSelection) {
    // The cache is marked empty by a null check, not by a flag. If the wrapped factory returns
    // null, nothing is stored, and the next call asks the wrapped factory again.
    if (this.cachedDocumentSelector == null) {
      // Creation happens only here, and at most once per instance after a non-null selector comes
      // back.
      this.cachedDocumentSelector = this.wrappedFactory.createSingleDocumentSourceSelector(allowMultiSelection);
    }
    // Every caller receives this same object, so any state the selector holds is seen by all
    // callers that obtained it from this factory.
    return this.cachedDocumentSelector;
  }

  /**
   * Filter availability and filter creation are answered wholly by the wrapped factory; this class
   * adds no filter types of its own.
   */
  @Override
  public boolean isContentFilterAvailable(Class contentType) {
    return this.wrappedFactory.isContentFilterAvailable(contentType);
  }

  @Override
  public ContentFilter createContentFilter(Class contentType) {
    return this.wrappedFactory.createContentFilter(contentType);
  }

  /**
   * The language-aware symbol and model overloads forward selectedLanguage unchanged and keep
   * nothing between calls.
   */
  @Override
  public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(final SymbolType type,
                                                                   final boolean allowMultiSelection,
                                                                   final MTLanguage selectedLanguage) {
    return this.wrappedFactory.createSingleSymbolSelector(type, allowMultiSelection, selectedLanguage);
  }

  @Override
  public SingleSelector<MTModelHeader> createSingleModelSelector(final ModelType type,
                                                                 final boolean allowMultiSelection,
                                                                 final MTLanguage selectedLanguage) {
    return this.wrappedFactory.createSingleModelSelector(type, allowMultiSelection, selectedLanguage);
  }

  /**
   * This overload neither reads nor fills cachedDocumentSelector. Each call yields whatever the
   * wrapped factory creates for that language, and it never changes what the one-argument overload
   * returns.
   */
  @Override
  public SingleSelector<Document> createSingleDocumentSourceSelector(final boolean allowMultiSelection,
                                                                     final MTLanguage selectedLanguage) {
    return this.wrappedFactory.createSingleDocumentSourceSelector(allowMultiSelection, selectedLanguage);
  }
}
