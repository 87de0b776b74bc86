/*
 * A content language, kept as its code, a title and a default flag; it is also its own locale.
 * Equality and hash use the code alone, so the store's language lists match instances regardless
 * of title or default flag.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.mt.tools.URLS;

/**
 * A content language, known by its ISO 639 code; two languages of the same code are equal.
 */
public final class Language implements MTLanguage, MTLocale {

    private final String code;
    private final String title;
    private final boolean defaultLanguage;

    public Language(String code, String title, boolean defaultLanguage) {
        this.code = code;
        this.title = title;
        this.defaultLanguage = defaultLanguage;
    }

    /** The language of the code, titled in itself ("Svenska" for "sv"). */
    public static Language of(String code, boolean defaultLanguage) {
        // The code becomes a Locale whose language name is asked in that same locale.
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        // An empty display name falls back to the code itself; otherwise only the first letter is
        // upper-cased, using the language's own locale.
        return new Language(code, name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1),
                defaultLanguage);
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    @Override
    public MTLocale getLocale() {
        return this;
    }

    @Override
    public URL getIconURL(int size) {
        // The icon path comes from size and code: size 16 and code "sv" give
        // "icon:16/flag_sv.png".
        return URLS.createURL("icon:" + size + "/flag_" + code + ".png");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Language && ((Language) obj).code.equals(code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
