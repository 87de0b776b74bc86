/*
 * Keeps the content languages, the repository and one workspace of models, symbols, relations and
 * documents in memory, and answers as store, workspace, model store and symbol store at once. One
 * counter, lastID, numbers models, symbols, relations and documents alike on their first save.
 * Saving a model also saves its vertices' symbols and its relations through adopt. Most state is
 * guarded by the store's own monitor, while listeners and the Remote are called after the lock is
 * left. When a Remote is connected, creations, saves, breakdown links and revisions go to it after
 * the local change; otherwise LOCAL_SERVER answers.
 */
package se.pelrabex.mt.store;

import galvovan.ApplicationProfileManager;
import galvovan.RepositoryConfigurationManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageListener;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The program's store: the content languages, the repository and the one workspace with its
 * models, symbols, relations and documents, all in memory. A data source fills it (reset, then
 * the objects it creates and saves); objects become findable when they are first saved.
 */
public class InMemoryStore implements MTStore, MTWorkspace, MTModelStore, MTSymbolStore {

    /**
     * isRemote compares the current repository's UUID with this value, so any repository with
     * another UUID counts as remote.
     */
    public static final String LOCAL_REPOSITORY = "lite";

    /** Offline there is no server: no report templates and no workflow roles. */
    private static final MTServer LOCAL_SERVER = new MTServer() {
        @Override
        public MTPublishTemplate getDefaultPublishTemplate(String profileType) {
            return null;
        }

        @Override
        public List<MTUserHeader> findMaintainersByModel(long modelID) {
            return new ArrayList<>();
        }

        @Override
        public List<MTUserHeader> findReviewersByModel(long modelID) {
            return new ArrayList<>();
        }

        @Override
        public List<MTUserHeader> findApproversByModel(long modelID) {
            return new ArrayList<>();
        }

        @Override
        public boolean isSubscribed(long modelID) {
            return false;
        }

        @Override
        public void setSubscribed(long modelID, boolean subscribed) {
            throw new IllegalStateException("Offline models have no subscribers");
        }

        @Override
        public URI getApproveAddress(long repositoryID, long modelID, long workspaceID) {
            return null;
        }
        @Override
        public MTUserHeader findEditLock(long modelID) {
            return null;
        }

        @Override
        public boolean setEditLock(long modelID, boolean locked) {
            throw new IllegalStateException("Offline models have no edit locks");
        }
        @Override
        public List<MTPermissionGroup> findPermissionGroups() {
            return new ArrayList<>();
        }

        @Override
        public MTPermissionGroup getPermissionGroup() {
            return null;
        }

        @Override
        public void setPermissionGroup(MTPermissionGroup group) {
            throw new IllegalStateException("Offline there are no permission groups");
        }
    };

    /** What the repository server behind a connected store does for it. */
    public interface Remote {

        /** Makes the new model on the server; gives its ID there. */
        long create(Model model);

        /** Writes the saved model back. */
        void write(Model model);

        /** Keeps what the model is the breakdown of (see getBreakdownKeys). */
        void link(Model breakdown, List<String> keys);

        /** Starts a new revision of the revision-locked symbol. */
        void revise(Symbol symbol, String comment);
    }

    /**
     * Package-private; reset also points the repository's store field back at this store.
     */
    Repository repository;
    private List<MTLanguage> languages;
    private MTLanguage currentLanguage;
    /**
     * Both listener lists are copy-on-write because they are iterated outside the lock, and a
     * listener may add or remove listeners while being notified without a
     * ConcurrentModificationException.
     */
    private final List<MTLanguageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<MTModel>> saveListeners = new CopyOnWriteArrayList<>();
    /**
     * Models are kept in the order of their first save, and symbols and relations are keyed by ID
     * in insertion order, so the finders return them in save order.
     */
    private final List<Model> models = new ArrayList<>();
    private final Map<Long, Symbol> symbols = new LinkedHashMap<>();
    private final Map<Long, Edge> edges = new LinkedHashMap<>();
    private final List<Document> documents = new ArrayList<>();
    /**
     * Never reset, so IDs keep rising across resets and are never handed out twice by one store.
     */
    private long lastID;
    /**
     * Volatile because these fields are read without the lock; each user copies remote into a
     * local first, so a concurrent disconnect cannot null it between the check and the call.
     */
    private volatile MTServer server = LOCAL_SERVER;
    private volatile Remote remote;

    public InMemoryStore(Repository repository, List<? extends MTLanguage> languages, MTLanguage current) {
        // current must be one of languages, or reset throws.
        reset(repository, languages, current);
    }

    /**
     * Creates the store on the local repository (its types from the repository configuration,
     * the user interface language as its one content language), and registers it as the MTStore
     * service. The start code calls this before the drawing board starts.
     */
    public static InMemoryStore register() {
        Language language = uiLanguage();
        InMemoryStore store = new InMemoryStore(localRepository(), List.of(language), language);
        ExtensionFramework.registerService(MTStore.class.getName(), store, null);
        return store;
    }

    private static Repository localRepository() {
        RepositoryConfigurationManager config = RepositoryConfigurationManager.instance();
        // Built from the repository configuration's attribute and layer types, under the name
        // LOCAL_REPOSITORY.
        return new Repository(LOCAL_REPOSITORY, config.getAttributeTypes(), config.getLayerTypes());
    }

    private static Language uiLanguage() {
        // The application language's code is lower-cased before Language.of titles it, and true
        // marks it as the default language.
        return Language.of(ApplicationProfileManager.instance().getApplicationLanguage().toLowerCase(), true);
    }

    /**
     * Puts the store on a repository server: getServer() answers with the server, and the remote
     * makes new models, writes saved ones back and keeps breakdown links and symbol revisions.
     * The caller then resets the store onto the server's repository.
     */
    public void connect(MTServer server, Remote remote) {
        // Only these two fields change: the repository and stored objects stay until the caller's
        // reset, so isRemote still judges by the old repository in between.
        this.server = server;
        this.remote = remote;
    }

    /** Back offline: the local repository, empty, with the interface language as its one language. */
    public void disconnect() {
        // Server and remote are dropped before reset, so nothing from the emptied store goes to
        // the old remote.
        server = LOCAL_SERVER;
        remote = null;
        Language language = uiLanguage();
        reset(localRepository(), List.of(language), language);
    }

    /** Empties the store and puts it on the repository and languages given. */
    public void reset(Repository repository, List<? extends MTLanguage> languages, MTLanguage current) {
        // lastID is not cleared, so IDs from before the reset are never reused.
        synchronized (this) {
            this.repository = repository;
            repository.store = this;
            this.languages = new ArrayList<>(languages);
            models.clear();
            symbols.clear();
            edges.clear();
            documents.clear();
            // Clearing the current language makes the following setCurrentLanguage notify
            // listeners even when current equals the language used before the reset.
            currentLanguage = null;
        }
        // Runs outside the lock, so listeners are notified without holding it; if current is not
        // among the languages this throws, leaving the store emptied with no current language.
        setCurrentLanguage(current);
    }

    @Override
    public synchronized MTLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    @Override
    public synchronized List<MTLanguage> getCurrentLanguages() {
        return new ArrayList<>(languages);
    }

    @Override
    public void setCurrentLanguage(MTLanguage language) {
        MTLanguage current;
        synchronized (this) {
            // contains and indexOf use equals, which for Language compares codes only.
            if (!languages.contains(language)) {
                throw new IllegalArgumentException("Not a language of the store: " + language);
            }
            if (language.equals(currentLanguage)) {
                return;
            }
            // The store's own instance becomes current, not the argument: passing
            // Language.of("sv", false) while the list holds an "sv" marked default makes the
            // default-marked instance current.
            current = languages.get(languages.indexOf(language));
            currentLanguage = current;
        }
        // Notified after the lock is released, so a listener may call back into the store.
        listeners.forEach(listener -> listener.currentLanguageChanged(current));
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addSaveListener(Consumer<MTModel> listener) {
        saveListeners.add(listener);
    }

    @Override
    public void removeSaveListener(Consumer<MTModel> listener) {
        saveListeners.remove(listener);
    }

    @Override
    public synchronized Repository getCurrentRepository() {
        return repository;
    }

    @Override
    public MTWorkspace getCurrentWorkspace() {
        return this;
    }

    @Override
    public MTModelStore getModelStore() {
        return this;
    }

    @Override
    public MTSymbolStore getSymbolStore() {
        return this;
    }

    @Override
    public MTServer getServer() {
        return server;
    }

    @Override
    public synchronized boolean isRemote() {
        // Synchronized because reset replaces the repository.
        return !LOCAL_REPOSITORY.equals(repository.getUUID());
    }

    /** The signed-in user, null before one has signed in. */
    @Override
    public MTUserHeader getCurrentUser() {
        UserIdentity identity = ExtensionFramework.getService(UserIdentity.class);
        // The returned header is a lambda that asks the identity for its names on each call; a
        // missing last name leaves a trailing space, which trim removes.
        return identity == null ? null : () -> (identity.getFirstName() + " " + identity.getLastName()).trim();
    }

    // The workspace

    @Override
    public Model createModel(ModelType type, String uuid) {
        // The new model has ID 0 and is not findable until its first save.
        return new Model(this, type, uuid);
    }

    @Override
    public Symbol createSymbol(SymbolVariant variant, String uuid) {
        return new Symbol(this, variant, uuid);
    }

    @Override
    public synchronized MTModelHeader findModelByReferenceID(String referenceID) {
        // Linear search in save order; with duplicate reference IDs the first saved model wins,
        // and null is returned when none matches.
        return models.stream().filter(m -> Objects.equals(m.getReferenceID(), referenceID)).findFirst().orElse(null);
    }

    @Override
    public synchronized MTModelHeader findModelByPrefix(String prefix) {
        // Objects.equals lets a null prefix find the first model that has no prefix.
        return models.stream().filter(m -> Objects.equals(m.getPrefix(), prefix)).findFirst().orElse(null);
    }

    @Override
    public synchronized List<Long> findSymbolsByName(String name, List<MTLanguage> in, boolean exactMatch,
            boolean caseSensitive) {
        // Only the searched name is lower-cased here; each title is lower-cased below, after soft
        // hyphens (U+00AD) are stripped, so a title with a soft hyphen in it still matches the
        // plain word.
        String wanted = caseSensitive ? name : name.toLowerCase();
        // A symbol is found if any of the given languages matches; an empty language list finds
        // nothing.
        return symbols.values().stream().filter(symbol -> in.stream().anyMatch(language -> {
            String title = symbol.getTitle(language).replace("\u00AD", "");
            title = caseSensitive ? title : title.toLowerCase();
            return exactMatch ? title.equals(wanted) : title.contains(wanted);
        })).map(Symbol::getID).collect(Collectors.toList());
    }

    @Override
    public MTQuery createQuery() {
        // Each call of the returned query's one method makes a fresh symbol query with its own ID
        // list.
        return () -> new MTSymbolQuery() {
            private List<Long> ids = new ArrayList<>();

            @Override
            public MTSymbolQuery select(List<Long> selected) {
                // Replaces the earlier selection instead of adding to it.
                ids = new ArrayList<>(selected);
                return this;
            }

            @Override
            public MTQueryResult execute() {
                // Looked up when execute runs, not when select was called: after select([3, 99])
                // with no symbol 99 stored, the result holds symbol 3 only.
                List<MTSymbol> found = findSymbols(ids);
                return new MTQueryResult() {
                    @Override
                    public <T> Iterable<T> getIterator(Class<T> resultClass) {
                        // Only found objects that are instances of resultClass are returned, cast
                        // to it.
                        return found.stream().filter(resultClass::isInstance).map(resultClass::cast)
                                .collect(Collectors.toList());
                    }
                };
            }
        };
    }

    public synchronized List<Model> getModels() {
        return new ArrayList<>(models);
    }

    // The model and symbol stores

    @Override
    public synchronized MTModel findModel(long id) {
        return models.stream().filter(m -> m.getID() == id).findFirst().orElse(null);
    }

    @Override
    public synchronized List<MTEdgeHeader> findEdgeHeaders(List<Long> ids) {
        // Keeps the order of ids and skips unknown IDs; a repeated ID yields its relation twice.
        return ids.stream().map(edges::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public synchronized MTSymbol findSymbol(long id) {
        return symbols.get(id);
    }

    @Override
    public synchronized List<MTSymbol> findSymbols(List<Long> ids) {
        return ids.stream().map(symbols::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<MTSymbolHeader> findSymbolHeaders(List<Long> ids) {
        // Copies into a list of headers, so the result is independent of the store's maps.
        return new ArrayList<>(findSymbols(ids));
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        // The four breakdown methods share link; true adds the model to the item's breakdown list
        // and false removes it.
        link(((Symbol) symbol.expand()).breakdowns, model, true);
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        link(((Edge) edge.expand()).breakdowns, model, true);
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        link(((Symbol) symbol.expand()).breakdowns, model, false);
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        link(((Edge) edge.expand()).breakdowns, model, false);
    }

    /** On a server the breakdown's links are written back. */
    private void link(List<Model> breakdowns, MTModelHeader header, boolean on) {
        // The header is loaded outside the lock, and the model is used as the key in the item's
        // list.
        Model model = (Model) header.load();
        synchronized (this) {
            // Removing before adding keeps the model in the list once, at the end, however often
            // the breakdown is created.
            breakdowns.remove(model);
            if (on) {
                breakdowns.add(model);
            }
        }
        Remote remote = this.remote;
        if (remote != null) {
            // Sends every key the model is the breakdown of now, not just this change, and does so
            // outside the lock.
            remote.link(model, getBreakdownKeys(model));
        }
    }

    // Saving: an object gets its ID and joins the store on its first save.

    synchronized void save(Symbol symbol) {
        // A re-saved symbol keeps its ID; put then replaces the entry in place without changing
        // its position.
        if (symbol.id == 0) {
            symbol.id = ++lastID;
        }
        symbols.put(symbol.id, symbol);
    }

    /**
     * A symbol saved on its own, with its texts, attributes or document links: on a server, the
     * models that show it and that the user may change are written back, since they carry it.
     */
    void saveAlone(Symbol symbol) {
        save(symbol);
        // save takes the lock itself, while the writes and listeners in saved run outside it.
        saved(findModelsWith(symbol));
    }

    /** A stored model's symbols and relations are stored with it; on a server it is written back. */
    void save(Model model) {
        Remote remote = this.remote;
        // A new model on a server takes the ID the remote gives it; offline, or when already
        // stored, 0 lets adopt number it or keep its ID.
        adopt(model, model.id == 0 && remote != null ? remote.create(model) : 0);
        if (remote != null) {
            // Every save of a connected model is written, including the one that just created it.
            remote.write(model);
        }
        // Listeners hear of the model after the remote write, outside the lock.
        saveListeners.forEach(listener -> listener.accept(model));
    }

    /** The models that carry what was saved alone: on a server those the user may change are written back. */
    private void saved(List<Model> changed) {
        Remote remote = this.remote;
        if (remote != null) {
            // Only models the user may change are written back, but the listeners below are told
            // of all of them.
            changed.stream().filter(Model::canUserWrite).forEach(remote::write);
        }
        changed.forEach(model -> saveListeners.forEach(listener -> listener.accept(model)));
    }

    /** Stores a model read from a file or a server under the given ID (0: a new one), not writing it back. */
    synchronized void adopt(Model model, long id) {
        // Only a model with no ID yet joins the list, so a model is never listed twice; a given id
        // is used only here.
        if (model.id == 0) {
            model.id = id == 0 ? ++lastID : id;
            // Keeps the counter above server or file IDs: with lastID 7, id 12 raises it to 12, so
            // the next new object gets 13; id 3 leaves it at 7.
            lastID = Math.max(lastID, model.id);
            models.add(model);
        }
        // Runs on every save, so symbols and relations added since the last save get IDs and join
        // the store.
        model.vertices.forEach(vertex -> save(vertex.getSymbol()));
        for (Edge edge : model.edges) {
            if (edge.id == 0) {
                edge.id = ++lastID;
            }
            // Relations are put on every save, so one removed from the store by forget comes back
            // only if the model still holds it.
            edges.put(edge.id, edge);
        }
    }

    /** A document saved alone is carried, as a symbol is, by the models that link it or show a symbol linking it. */
    void save(StoredDocument document) {
        synchronized (this) {
            if (document.id == 0) {
                document.id = ++lastID;
                // Added once, on first save; later saves only notify the models that carry the
                // document.
                documents.add(document);
            }
        }
        saved(findModelsWith(document));
    }

    synchronized Symbol findSymbol(String uuid) {
        // Linear search over stored symbols; the first with the UUID wins, null when none.
        return symbols.values().stream().filter(s -> s.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    synchronized List<Document> findDocuments() {
        return new ArrayList<>(documents);
    }

    /** Drops a symbol that stands in no stored model (it comes back when a model holding it is saved). */
    synchronized void forget(Symbol symbol) {
        // Only models in the store count, so a symbol shown only in an unsaved model is dropped as
        // well.
        if (findModelsWith(symbol).isEmpty()) {
            symbols.remove(symbol.id);
        }
    }

    synchronized void forget(Edge edge) {
        edges.remove(edge.id);
    }

    synchronized List<Long> findEdgeIDs(MTCompleteSymbol symbol) {
        // Compares by identity, matching relations that start or end at the symbol.
        return edges.values().stream().filter(e -> e.getFrom().getSymbol() == symbol || e.getTo().getSymbol() == symbol)
                .map(Edge::getID).collect(Collectors.toList());
    }

    synchronized List<Model> findModelsWith(Symbol symbol) {
        // Looks for the exact symbol object among each stored model's vertices.
        return models.stream().filter(m -> m.vertices.stream().anyMatch(v -> v.getSymbol() == symbol))
                .collect(Collectors.toList());
    }

    private synchronized List<Model> findModelsWith(StoredDocument document) {
        // A model carries a document when it links it itself or when any of its vertices' symbols
        // links it.
        return models.stream().filter(m -> m.documents.contains(document)
                || m.vertices.stream().anyMatch(v -> v.getSymbol().documents.contains(document)))
                .collect(Collectors.toList());
    }

    /** What the model is the breakdown of: symbols by UUID, relations as "model UUID/from UUID/to UUID". */
    public synchronized List<String> getBreakdownKeys(Model model) {
        // The set drops repeated keys, and its order puts symbol UUIDs first, then relation keys,
        // each in store order.
        Set<String> keys = new LinkedHashSet<>();
        symbols.values().stream().filter(s -> s.breakdowns.contains(model)).forEach(s -> keys.add(s.getUUID()));
        edges.values().stream().filter(e -> e.breakdowns.contains(model)).forEach(e -> keys.add(key(e)));
        return new ArrayList<>(keys);
    }

    /** Makes the model the breakdown of the stored symbols and relations of the keys. */
    public synchronized void setBreakdownKeys(Model model, Collection<String> keys) {
        // Only adds: items whose keys are missing keep the model, and objects not yet stored are
        // not touched.
        symbols.values().stream().filter(s -> keys.contains(s.getUUID()) && !s.breakdowns.contains(model))
                .forEach(s -> s.breakdowns.add(model));
        edges.values().stream().filter(e -> keys.contains(key(e)) && !e.breakdowns.contains(model))
                .forEach(e -> e.breakdowns.add(model));
    }

    private static String key(Edge edge) {
        // A relation's key is its model's UUID and both end symbols' UUIDs, e.g. "m/a/b"; two
        // relations between the same symbols in one model share a key.
        return edge.getModel().getUUID() + "/" + edge.getFrom().getSymbol().getUUID() + "/"
                + edge.getTo().getSymbol().getUUID();
    }

    /** The stored symbols of the UUIDs are revision-locked, the others not. */
    public synchronized void setRevisionLocked(Collection<String> uuids) {
        // Every stored symbol is set, true when its UUID is listed and false otherwise.
        symbols.values().forEach(s -> s.revisionLocked = uuids.contains(s.getUUID()));
    }

    void revise(Symbol symbol, String comment) {
        Remote remote = this.remote;
        if (remote == null) {
            throw new IllegalStateException("Only a server keeps revisions of symbols");
        }
        // The symbol is unlocked only after the remote call returns; if it throws, the symbol
        // stays locked.
        remote.revise(symbol, comment);
        symbol.revisionLocked = false;
    }
}
