/*
 * Models a symbol as one shared object that any number of model vertices refer to, with its
 * translation flags, attributes and breakdown models. Title reads use the store's current
 * language, and where the symbol appears (models, edges) is asked of the store rather than kept
 * here. homeUUID marks the model it was first placed in: findParticipatesInModels reports that
 * model as true and createRevision leaves it out. A revision-locked symbol is reported as not
 * editable by getEditState, and createRevision builds the operation that asks the store to revise
 * it.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.EditState;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol. It exists apart from models: each vertex that shows it in a model refers to it.
 */
public class Symbol extends Item implements MTCompleteSymbol {

    private SymbolVariant variant;
    /** The UUID of the model the symbol was first placed in. */
    String homeUUID;
    /** A server locks the symbols of a released model until a new revision of each is started. */
    boolean revisionLocked;
    /**
     * Models this symbol breaks down into; Vertex checks membership here to tell whether its own
     * model is one of them.
     */
    final List<Model> breakdowns = new ArrayList<>();
    final Set<MTLanguage> translated = new HashSet<>();

    Symbol(InMemoryStore store, SymbolVariant variant, String uuid) {
        super(store, uuid);
        this.variant = variant;
    }

    @Override
    public SymbolVariant getVariant() {
        return variant;
    }

    @Override
    public SymbolType getType() {
        return variant.getType();
    }

    @Override
    public String getTypeID() {
        return getType().getID();
    }

    @Override
    public String getTitle() {
        return getRawTitle().replace("\u00AD", "");
    }

    @Override
    public String getRawTitle() {
        // Reads the title for the store's current language.
        return getTitle(store.getCurrentLanguage());
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        return translated.contains(language);
    }

    @Override
    public void setTranslated(MTLanguage language, boolean value) {
        flag(translated, language, value);
    }

    @Override
    public MTSymbol expand() {
        return this;
    }

    @Override
    public boolean canUserRead() {
        return true;
    }

    @Override
    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    /** The new revision also shows in the models other than the home model that show the symbol. */
    @Override
    public MTRevisionOperation createRevision() {
        // Precondition: only a locked symbol may be revised; otherwise this throws before any
        // model is collected.
        if (!revisionLocked) {
            throw new IllegalStateException("Only a revision-locked symbol gets a new revision");
        }
        // The other models are collected when createRevision is called, so the operation reports
        // them as they were then, even if performOperation runs later.
        List<MTModelHeader> others = new ArrayList<>();
        findParticipatesInModels().forEach((model, home) -> {
            if (!home) {
                others.add(model);
            }
        });
        return new MTRevisionOperation() {
            @Override
            public boolean hasLocks() {
                // Always true, since the symbol was checked to be locked above.
                return true;
            }

            @Override
            public Collection<MTModelHeader> getModels() {
                return others;
            }

            @Override
            public void performOperation(String comment) {
                // Nothing changes until this runs; the comment goes to the store together with the
                // symbol.
                store.revise(Symbol.this, comment);
            }
        };
    }

    @Override
    public EditState getEditState() {
        // The lambda reads the lock and write rights on each call, so the state follows later lock
        // changes rather than the moment getEditState was called.
        return () -> !isRevisionLocked() && canUserWrite();
    }

    @Override
    public Collection<MTAttribute> getAttributes(Predicate<MTAttribute> filter) {
        // Attributes with empty data are dropped before the caller's filter runs, so the filter
        // never sees them.
        return attributes.values().stream().filter(a -> !a.getData().isEmpty()).filter(filter)
                .collect(Collectors.toList());
    }

    @Override
    public List<Long> findEdgeIDs() {
        return store.findEdgeIDs(this);
    }

    /** Earlier revisions of models left out. */
    @Override
    public Map<MTModelHeader, Boolean> findParticipatesInModels() {
        Map<MTModelHeader, Boolean> result = new LinkedHashMap<>();
        // Models whose revision is locked are skipped; for the rest the value says whether it is
        // the home model, e.g. home A plus B showing it gives {A=true, B=false}, in the store's
        // order.
        for (Model model : store.findModelsWith(this)) {
            if (!model.getRevision().isLocked()) {
                result.put(model, model.getUUID().equals(homeUUID));
            }
        }
        return result;
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return new ArrayList<>(breakdowns);
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
        return breakdowns.stream().map(Model::getUUID).collect(Collectors.toList());
    }

    @Override
    public Collection<Long> getConnectedDocumentIDs() {
        // Only StoredDocument entries have an ID here; other Document kinds in the list are left
        // out.
        return documents.stream().filter(d -> d instanceof StoredDocument)
                .map(d -> ((StoredDocument) d).getID()).collect(Collectors.toList());
    }

    /** No plug-in provides documents to the store. */
    @Override
    public List<String> getExtensionDocumentProviders() {
        return new ArrayList<>();
    }

    @Override
    public Collection<Object> getExtensionDocuments(String provider) {
        return new ArrayList<>();
    }

    @Override
    public void save() {
        // Stores only the symbol, unlike Vertex.save, which first puts the vertex into its model.
        store.saveAlone(this);
    }

    @Override
    public void setVariant(SymbolVariant variant) {
        this.variant = variant;
    }
}
