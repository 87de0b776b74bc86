/*
 * Holds what models and symbols have in common: the owning store, a fixed UUID, the ID the store
 * gives on first save, titles per language, prefix, reference ID, attributes and linked documents.
 * The fields are package-private so the store and subclasses read and set them directly, and the
 * store's save methods are what change id from 0.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * What models and symbols share: UUID, store ID (0 until first saved), titles per language,
 * prefix, reference ID, attributes and linked documents.
 */
abstract class Item implements MTDataObject {

    final InMemoryStore store;
    private final String uuid;
    /**
     * 0 until the store saves the object, then the store's ID for it.
     */
    long id;
    final Map<MTLanguage, String> titles = new HashMap<>();
    String prefix;
    String referenceID;
    final Map<MTAttributeType, Attribute> attributes = new LinkedHashMap<>();
    final List<Document> documents = new ArrayList<>();

    Item(InMemoryStore store, String uuid) {
        this.store = store;
        this.uuid = uuid;
        // A new object's reference ID is its UUID, so findModelByReferenceID finds a model by its
        // UUID until the reference ID is changed.
        this.referenceID = uuid;
    }

    /**
     * Adds or removes the language; used by Model to keep its translated languages.
     */
    static void flag(Set<MTLanguage> set, MTLanguage language, boolean on) {
        if (on) {
            set.add(language);
        } else {
            set.remove(language);
        }
    }

    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    public String getTitle(MTLanguage language) {
        // A missing title yields an empty string rather than null, so callers such as
        // findSymbolsByName can work on it directly.
        return titles.getOrDefault(language, "");
    }

    public void setTitle(MTLanguage language, String title) {
        titles.put(language, title);
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    /** The local user may change everything. */
    @Override
    public boolean canUserWrite() {
        return true;
    }

    @Override
    public MTAttribute getAttribute(MTAttributeType type) {
        // The first request for a type creates and keeps its Attribute, and later requests get the
        // same object; the map keeps the order of first requests.
        return attributes.computeIfAbsent(type, t -> new Attribute(store, t));
    }

    @Override
    public List<Document> findConnectedDocuments() {
        return new ArrayList<>(documents);
    }

    @Override
    public void connectDocument(Document document) {
        // A document already linked, by equals, is not linked again.
        if (!documents.contains(document)) {
            documents.add(document);
        }
    }

    @Override
    public void disconnectDocument(Document document) {
        documents.remove(document);
    }
}
