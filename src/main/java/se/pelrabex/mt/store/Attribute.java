/*
 * Stores one attribute's text per language and the set of languages marked as translated. The
 * getters and setters without a language use the store's current language. The two maps are
 * package-visible, so ExportFile reads and fills them directly.
 */
package se.pelrabex.mt.store;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The value of one attribute of a model or symbol, per language, with a translated flag per
 * language.
 */
public class Attribute implements MTAttribute {

    private final InMemoryStore store;
    private final MTAttributeType type;
    final Map<MTLanguage, String> data = new HashMap<>();
    final Set<MTLanguage> translated = new HashSet<>();

    Attribute(InMemoryStore store, MTAttributeType type) {
        this.store = store;
        this.type = type;
    }

    @Override
    public MTAttributeType getType() {
        return type;
    }

    @Override
    public String getData() {
        // The current language is read from the store at call time, so switching the store's
        // language changes what this returns.
        return getData(store.getCurrentLanguage());
    }

    @Override
    public String getData(MTLanguage language) {
        // A language with no entry gives an empty string. A language stored with null through
        // setData gives null, because getOrDefault only falls back for missing keys.
        return data.getOrDefault(language, "");
    }

    @Override
    public void setData(String value) {
        setData(store.getCurrentLanguage(), value);
    }

    @Override
    public void setData(MTLanguage language, String value) {
        // Replaces any earlier value for that language. The translated flag is not touched.
        data.put(language, value);
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        return translated.contains(language);
    }

    @Override
    public void setTranslated(MTLanguage language, boolean value) {
        // The translated flag is kept as membership in the set, one entry per language.
        Item.flag(translated, language, value);
    }
}
