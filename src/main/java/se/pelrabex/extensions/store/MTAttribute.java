/*
 * Holds one attribute's text for each content language, each language with its own translated
 * flag, and points back to its attribute type.
 */
package se.pelrabex.extensions.store;

/**
 * An attribute value of a model or symbol, per language.
 */
public interface MTAttribute {

    MTAttributeType getType();

    /** The data in the current language, "" when there is none. */
    String getData();

    String getData(MTLanguage language);

    void setData(String data);

    void setData(MTLanguage language, String data);

    boolean isTranslated(MTLanguage language);

    void setTranslated(MTLanguage language, boolean translated);
}
