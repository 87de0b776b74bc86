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

    void save();
}
