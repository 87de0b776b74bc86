/*
 * Keeps one repository document's titles, contents and translated flags in maps keyed by language,
 * and reads them for whichever language the store reports as current, so the same object shows
 * different text when that language changes. The setters only change memory; save() hands the
 * whole document to the store. The content source picks the icon: MANAGED gets the text icon and
 * every other source the empty one. An external document keeps its link as its content, and
 * Repository.createDocument starts such documents with EXTERNAL.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.tools.URLS;

/**
 * A document of the repository: internal content ("MANAGED") or a link to an external one, with a
 * title and content per language. It is also the Document that models and symbols link to.
 */
public class StoredDocument implements MTDocument, Document {

    public static final String MANAGED = "MANAGED";
    public static final String EXTERNAL = "EXTERNAL";

    private final InMemoryStore store;
    private final String uuid;
    /**
     * Defaults to 0 until package code assigns it; Symbol reports this value among its connected
     * document IDs.
     */
    long id;
    private String contentSource;
    final Map<MTLanguage, String> titles = new HashMap<>();
    final Map<MTLanguage, String> contents = new HashMap<>();
    final Set<MTLanguage> translated = new HashSet<>();

    StoredDocument(InMemoryStore store, String uuid, String contentSource) {
        this.store = store;
        this.uuid = uuid;
        this.contentSource = contentSource;
    }

    public String getUUID() {
        return uuid;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getContentSource() {
        return contentSource;
    }

    @Override
    public String getTitle() {
        // A language with no title gives an empty string, e.g. a document titled only in English
        // shows "" after the current language changes to another.
        return titles.getOrDefault(store.getCurrentLanguage(), "");
    }

    /** The internal content, or the link of an external document. */
    @Override
    public String getContent() {
        return contents.getOrDefault(store.getCurrentLanguage(), "");
    }

    @Override
    public URL getIcon() {
        // Any source other than exactly MANAGED, null included, gets the empty-document icon;
        // equals is called on the constant, so a null source does not throw.
        return URLS.createURL(MANAGED.equals(contentSource) ? "icon:o24/document_text.png" : "icon:o24/document_empty.png");
    }

    @Override
    public boolean canUserWrite() {
        return true;
    }

    @Override
    public void setTranslated(MTLanguage language, boolean value) {
        Item.flag(translated, language, value);
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        return translated.contains(language);
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        // Changes memory only; nothing reaches the store until save().
        titles.put(language, title);
    }

    @Override
    public void setContent(MTLanguage language, String content) {
        contents.put(language, content);
    }

    @Override
    public void setContentSource(String contentSource) {
        this.contentSource = contentSource;
    }

    @Override
    public void save() {
        store.save(this);
    }
}
