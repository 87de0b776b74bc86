/*
 * A stored document that is either internal text or an external link, as the content source
 * decides. Title, content and translated flag are set per language, and save stores them.
 */
package se.pelrabex.extensions.store;

/**
 * A document: internal ("MANAGED") content or an external link.
 */
public interface MTDocument extends MTDocumentHeader {

    long getID();

    String getContentSource();

    String getContent();

    boolean canUserWrite();

    void setTranslated(MTLanguage language, boolean translated);

    boolean isTranslated(MTLanguage language);

    void setTitle(MTLanguage language, String title);

    /** The internal text, or the address of an external document. */
    void setContent(MTLanguage language, String content);

    /** "MANAGED" for internal text, anything else for a link. */
    void setContentSource(String contentSource);

    void save();
}
