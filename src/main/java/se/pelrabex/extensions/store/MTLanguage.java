/*
 * Names a content language, marks the default one, and gives its locale.
 */
package se.pelrabex.extensions.store;

/**
 * A content language of the repository.
 */
public interface MTLanguage {

    String getTitle();

    boolean isDefaultLanguage();

    MTLocale getLocale();
}
