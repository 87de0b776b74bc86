/*
 * Callback that receives the new language after the store's current language changes.
 */
package se.pelrabex.extensions.store;

/**
 * Hears when the store's content language changes.
 */
public interface MTLanguageListener {

    void currentLanguageChanged(MTLanguage language);
}
