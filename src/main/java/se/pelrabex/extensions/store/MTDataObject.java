/*
 * What models and symbols share as stored objects: a UUID, write rights and edit state, attribute
 * access, document links, and saving, which can fail on a concurrent change.
 */
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.documents.Document;

/**
 * A stored object with attributes and documents: a model or a symbol.
 */
public interface MTDataObject {

    String getUUID();

    boolean canUserWrite();

    EditState getEditState();

    /** Never null: an attribute of a type the object has none of yet is created. */
    MTAttribute getAttribute(MTAttributeType type);

    List<Document> findConnectedDocuments();

    void connectDocument(Document document);

    void disconnectDocument(Document document);

    void save() throws MTRemoteChangeException;
}
