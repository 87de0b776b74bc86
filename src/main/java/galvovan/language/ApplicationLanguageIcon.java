/*
 * Builds a store Language from an application language's ISO code, passing false as the second
 * argument of Language.of, and exposes only that language's locale.
 */
package galvovan.language;

import galvovan.language.LanguageManager.ApplicationLanguage;

import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.mt.store.Language;

/**
 * The flag of an application language: the same flag icon that a content language of its code shows.
 */
public final class ApplicationLanguageIcon {

    private final Language language;

    private ApplicationLanguageIcon(Language language) {
        this.language = language;
    }

    public static ApplicationLanguageIcon create(ApplicationLanguage language) {
        return new ApplicationLanguageIcon(Language.of(language.getISOName(), false));
    }

    public MTLocale getLocale() {
        return language.getLocale();
    }
}
