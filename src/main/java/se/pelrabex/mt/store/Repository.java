/*
 * Holds one repository's identity, attribute types and layer types in lists given at construction,
 * and answers the lookups of the extension interface by streaming over them. Document work goes to
 * the InMemoryStore in the store field. That field is set from outside after construction, and
 * createDocument and findDocuments need it set. Variables and saved lists are never kept, so those
 * lookups always give new empty lists. copy() builds a second repository over the same list
 * objects with no store, so a repository and its copy see the same types.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A repository: its UUID ("lite" for the local one), attribute types, layer types and the
 * documents stored in it.
 */
public class Repository implements MTRepository {

    private final String uuid;
    private final List<AttributeType> attributeTypes;
    /**
     * Package-visible so a new Vertex can take the first entry as its default layer; the order of
     * this list therefore matters.
     */
    final List<Layer> layers;
    /** The store that works on this repository. */
    InMemoryStore store;

    /**
     * The lists are kept as given, not copied, so later changes the caller makes to them show
     * here.
     */
    public Repository(String uuid, List<AttributeType> attributeTypes, List<Layer> layers) {
        this.uuid = uuid;
        this.attributeTypes = attributeTypes;
        this.layers = layers;
    }

    /** A repository of the same UUID and types, for a store of its own. */
    Repository copy() {
        return new Repository(uuid, attributeTypes, layers);
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public MTAttributeType findAttributeType(String id) {
        // Linear scan that gives the first type whose UUID equals id, or null when none does; if
        // two types share a UUID the earlier one wins.
        return attributeTypes.stream().filter(type -> type.getUUID().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<MTAttributeType> findAttributeTypes(SymbolType type) {
        // A type counts when the symbol type is a key of its connected-symbol-types map; the
        // values in that map play no part.
        return attributeTypes.stream().filter(a -> a.getConnectedSymbolTypes().containsKey(type))
                .collect(Collectors.toList());
    }

    /** Every attribute type belongs to models. */
    @Override
    public List<MTAttributeType> findAttributeTypes(ModelType type) {
        // The type argument is not consulted, and a fresh list is returned, so callers may change
        // it without touching the repository.
        return new ArrayList<>(attributeTypes);
    }

    /** The repository keeps no variables. */
    @Override
    public List<MTVariable> findVariables(String name) {
        return new ArrayList<>();
    }

    /** The repository keeps no saved lists. */
    @Override
    public List<MTList> findListsFor(String symbolTypeID) {
        return new ArrayList<>();
    }

    /** A new link to an external document. */
    @Override
    public MTDocument createDocument(String id) {
        return new StoredDocument(store, id, StoredDocument.EXTERNAL);
    }

    @Override
    public List<Document> findDocuments() {
        return store.findDocuments();
    }

    public Layer findLayer(String id) {
        return layers.stream().filter(layer -> layer.getID().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<MTLayerType> getLayerTypes() {
        // A fresh list over the same Layer objects, typed as the interface.
        return new ArrayList<>(layers);
    }
}
