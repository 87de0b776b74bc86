/*
 * The entry point to the model store. It keeps the current content language with its listeners and
 * the save listeners. It hands out the repository, the workspace, the model and symbol stores, the
 * server and the current user.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.function.Consumer;

/**
 * The model repository the program works on: languages, the repository, the workspace and its models and symbols.
 */
public interface MTStore {

    MTLanguage getCurrentLanguage();

    List<MTLanguage> getCurrentLanguages();

    /** Switches the content language; listeners hear of a real change only. */
    void setCurrentLanguage(MTLanguage language);

    void addLanguageListener(MTLanguageListener listener);

    void removeLanguageListener(MTLanguageListener listener);

    /** Hears each stored model a save changed: the model saved, or one carrying a symbol or a document saved alone. */
    void addSaveListener(Consumer<MTModel> listener);

    void removeSaveListener(Consumer<MTModel> listener);

    MTRepository getCurrentRepository();

    MTWorkspace getCurrentWorkspace();

    MTModelStore getModelStore();

    MTSymbolStore getSymbolStore();

    /** The server behind the store; offline a local one without templates or roles. */
    MTServer getServer();

    /**
     * True when the store works against a server, false when it works offline.
     */
    boolean isRemote();

    MTUserHeader getCurrentUser();
}
