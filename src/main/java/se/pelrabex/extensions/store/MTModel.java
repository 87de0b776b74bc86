/*
 * Adds renaming per language, a write check and saving to a model header.
 */
package se.pelrabex.extensions.store;

/**
 * A model that can be renamed and saved.
 */
public interface MTModel extends MTModelHeader {

    void setTitle(MTLanguage language, String title);

    boolean canUserWrite();

    void save() throws MTRemoteChangeException;
}
