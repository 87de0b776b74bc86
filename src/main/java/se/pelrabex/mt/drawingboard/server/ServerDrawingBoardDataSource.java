/*
 * Keeps one signed-in session. setServer() and then login() must come first, because every other
 * call goes through connected(), which throws IllegalStateException while no session is open. The
 * store reaches the session through the remote MTServer and the backend InMemoryStore.Remote, both
 * of which pass their calls on to it. The lists from reload() sit in one map that is replaced
 * whole. loadModel(), transition() and setEditLock() bring the models in the store up to the
 * server's revision records through follow().
 */
package se.pelrabex.mt.drawingboard.server;

import galvovan.RepositoryConfigurationManager;
import galvovan.util.ConnectionLostDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.drawingboard.TypeReference;
import se.pelrabex.mt.drawingboard.server.workflow.WorkflowDataSource;
import se.pelrabex.mt.server.ModelRecord;
import se.pelrabex.mt.server.RepositoryServer;
import se.pelrabex.mt.server.RepositoryServer.Role;
import se.pelrabex.mt.store.ExportFile;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.store.Repository;
import se.pelrabex.mt.store.Symbol;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * The data of the server selection, the dashboard and the server drawing board: one session on a
 * repository server. Signing in puts the store on the server's repository (remote, with the server
 * behind getServer(), and each saved model written back to the server). reload() fetches the
 * signed-in user's lists of models; listeners hear of that, and of the drafts added and removed
 * here, on the event thread. A loaded model is in the store with the other models the user may
 * read and their earlier revisions, under the server's IDs; a model made in the store is made on
 * the server. Signed in, the server's feature switches stand before the repository configuration's.
 */
public class ServerDrawingBoardDataSource implements WorkflowDataSource {

    private static final Logger LOG = Logger.getLogger(ServerDrawingBoardDataSource.class.getName());

    /** Hears, on the event thread, of a reload and of the drafts added and removed. */
    public interface DataSourceListener {

        void dataLoaded();

        void modelAdded(ModelReference model);

        void modelRemoved(ModelReference model);
    }

    private final InMemoryStore store;
    private final ServerConnectionFactory connections;
    /**
     * Copy-on-write, so listeners can be added from any thread while callbacks iterate over the
     * list.
     */
    private final List<DataSourceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by setServer() and read only by login(); it is null until a server is chosen.
     */
    private volatile Server chosen;
    /**
     * Non-null only while signed in: login() sets it after the server has accepted the user, and
     * logout() clears it.
     */
    private volatile RepositoryServer server;
    /** The lists of the last reload, by workflow state and by role. */
    private volatile Map<Object, List<ModelReference>> lists = new HashMap<>();

    /** The store's server while signed in. */
    private final MTServer remote = new MTServer() {
        /** The server keeps no report templates. */
        @Override
        public MTPublishTemplate getDefaultPublishTemplate(String profileType) {
            return null;
        }

        @Override
        public List<MTUserHeader> findMaintainersByModel(long modelID) {
            return new ArrayList<>(connected().findUsers(modelID, Role.MAINTAINER));
        }

        @Override
        public List<MTUserHeader> findReviewersByModel(long modelID) {
            return new ArrayList<>(connected().findUsers(modelID, Role.REVIEWER));
        }

        @Override
        public List<MTUserHeader> findApproversByModel(long modelID) {
            return new ArrayList<>(connected().findUsers(modelID, Role.APPROVER));
        }

        @Override
        public boolean isSubscribed(long modelID) {
            return connected().isSubscribed(modelID);
        }

        @Override
        public void setSubscribed(long modelID, boolean subscribed) {
            connected().setSubscribed(modelID, subscribed);
        }

        @Override
        public URI getApproveAddress(long repositoryID, long modelID, long workspaceID) {
            return connected().getApproveAddress(repositoryID, modelID, workspaceID);
        }

        @Override
        public MTUserHeader findEditLock(long modelID) {
            return connected().getEditLockHolder(modelID);
        }

        /** False where the server refuses: another user holds the lock, or the user may not change the model. */
        @Override
        public boolean setEditLock(long modelID, boolean locked) {
            try {
                // connected() throws IllegalStateException too when no session is open, so when
                // signed out this also returns false.
                connected().setEditLock(modelID, locked);
                return true;
            } catch (IllegalStateException ex) {
                return false;
            }
        }

        @Override
        public List<MTPermissionGroup> findPermissionGroups() {
            return new ArrayList<>(getCurrentPermissionGroups());
        }

        @Override
        public MTPermissionGroup getPermissionGroup() {
            return getCurrentPermissionGroup();
        }

        @Override
        public void setPermissionGroup(MTPermissionGroup group) {
            setCurrentPermissionGroup(group);
        }
    };

    /** The server's side of the store while signed in. */
    private final InMemoryStore.Remote backend = new InMemoryStore.Remote() {
        /** As addModel: a draft of the user, which listeners hear of. */
        @Override
        public long create(Model model) {
            // The server takes one title, given in the default language, or in the current one
            // when no language is the default.
            ModelRecord record = connected().createDraft(model.getTypeID(), model.getTitle(mainLanguage()));
            // The store's model takes on the workflow state that the server gave the new draft.
            model.setWorkflowState(record.getState());
            ModelReference added = reference(record);
            // Posted with invokeLater, so listeners run on the event thread whatever thread the
            // store calls from.
            SwingUtilities.invokeLater(() -> listeners.forEach(listener -> listener.modelAdded(added)));
            // The store gets back the server's ID for the new model.
            return record.getID();
        }

        @Override
        public void write(Model model) {
            writeBack(model);
        }

        @Override
        public void link(Model breakdown, List<String> keys) {
            connected().setBreakdownOf(breakdown.getID(), keys);
        }

        @Override
        public void revise(Symbol symbol, String comment) {
            // The server names symbols by their UUID.
            connected().reviseSymbol(symbol.getUUID(), comment);
        }
    };

    public ServerDrawingBoardDataSource(InMemoryStore store, ServerConnectionFactory connections) {
        this.store = store;
        this.connections = connections;
    }

    public void addDataSourceListener(DataSourceListener listener) {
        listeners.add(listener);
    }

    /** Chooses the server that login() signs in to. */
    public void setServer(Server server) {
        chosen = server;
    }

    /** Signs the user of the sign-in service in to the chosen server; the store is then on its repository. */
    public MTUserHeader login() throws IOException {
        // Needs setServer() first; otherwise chosen is null and its ID cannot be read.
        RepositoryServer connection = connections.connect(chosen);
        // Needs the UserIdentity service; the server knows the user by e-mail and name.
        UserIdentity identity = ExtensionFramework.getService(UserIdentity.class);
        MTUserHeader user = connection.login(identity.getEmail(), identity.getFirstName(), identity.getLastName());
        // Assigned only after a successful login, so a failed sign-in leaves both this field and
        // the store as they were.
        server = connection;
        // From here on the store calls into remote and backend.
        store.connect(remote, backend);
        // The server's settings become the repository switches before resetStore(), which reads
        // the attribute and layer types from that configuration.
        RepositoryConfigurationManager.instance().setRepositorySwitches(connection.getSettings());
        resetStore(connection);
        return user;
    }

    /** Leaves the server: the store goes back to the local repository and its configuration. */
    public void logout() {
        // Cleared first, so calls from other threads fail with IllegalStateException instead of
        // reaching the old session.
        server = null;
        // Drops the last lists, so the getters return empty collections until the next reload.
        lists = new HashMap<>();
        store.disconnect();
        // Empty properties leave no server switches in the configuration.
        RepositoryConfigurationManager.instance().setRepositorySwitches(new Properties());
    }

    public InMemoryStore getStore() {
        return store;
    }

    public MTUserHeader getUser() {
        return connected().getUser();
    }

    public Collection<MTPermissionGroup> getCurrentPermissionGroups() {
        return new ArrayList<>(connected().getGroups());
    }

    public MTPermissionGroup getCurrentPermissionGroup() {
        return connected().getCurrentGroup();
    }

    public void setCurrentPermissionGroup(MTPermissionGroup group) {
        connected().setCurrentGroup(group);
    }

    /** Cheap, for any thread: the server's settings are read at connection. */
    public Optional<ZonedDateTime> getSubscriptionExpiration() {
        // Read once into a local, so a logout between the check and the call cannot cause a
        // NullPointerException.
        RepositoryServer connection = server;
        return connection == null ? Optional.empty() : connection.getSubscriptionExpiration();
    }

    public List<TypeReference> getModelTypes() {
        return connected().getModelTypes().stream().map(TypeReference::new).collect(Collectors.toList());
    }

    /** Fetches the lists in the background; then, also when that failed, dataLoaded(). A failure means the server is lost. */
    public void reload() {
        // Makes one findModels request for each workflow state and one for each role, and files
        // each result under its enum value.
        WorkChain.start().make(() -> {
            RepositoryServer connection = connected();
            Map<Object, List<ModelReference>> loaded = new HashMap<>();
            for (WorkflowState state : WorkflowState.values()) {
                loaded.put(state, references(connection.findModels(state)));
            }
            for (Role role : Role.values()) {
                loaded.put(role, references(connection.findModels(role)));
            }
            return loaded;
        }).send((loaded, error) -> {
            // Only a result replaces the lists; without one, the previous lists stay.
            if (loaded != null) {
                lists = loaded;
            }
            // ConnectionLostDialog is given the error's cause.
            error.ifPresent(ex -> ConnectionLostDialog.showDialog(ex.getCause()));
            listeners.forEach(DataSourceListener::dataLoaded);
        }).done();
    }

    /** The signed-in user's models in the state (see RepositoryServer.findModels), as of the last reload. */
    public Collection<ModelReference> getModels(WorkflowState state) {
        // Empty when no reload has run or the state has no list; the copy keeps callers from
        // changing the shared list.
        return new ArrayList<>(lists.getOrDefault(state, List.of()));
    }

    @Override
    public Collection<ModelReference> getModelsAsMaintainer() {
        return new ArrayList<>(lists.getOrDefault(Role.MAINTAINER, List.of()));
    }

    @Override
    public Collection<ModelReference> getModelsAsReviewer() {
        return new ArrayList<>(lists.getOrDefault(Role.REVIEWER, List.of()));
    }

    @Override
    public Collection<ModelReference> getModelsAsApprover() {
        return new ArrayList<>(lists.getOrDefault(Role.APPROVER, List.of()));
    }

    /** Makes a draft of the type on the server; listeners hear of it. */
    public WorkChain<ModelReference> addModel(String typeID, String title) {
        // The server's record becomes a ServerModelReference, and the sendBack step tells
        // listeners and passes the reference on down the chain.
        return WorkChain.start().make(() -> reference(connected().createDraft(typeID, title))).sendBack(added -> {
            listeners.forEach(listener -> listener.modelAdded(added));
            return added;
        });
    }

    /** Deletes a draft of the user; false when the server keeps the model. Listeners hear of a deletion. */
    public WorkChain<Boolean> removeModel(ModelReference model) {
        // Listeners hear only when the server reports a deletion; a false result changes nothing.
        return WorkChain.start().make(() -> connected().deleteDraft(model.getID())).sendBack(removed -> {
            if (removed) {
                listeners.forEach(listener -> listener.modelRemoved(model));
            }
            return removed;
        });
    }

    /** Makes each model of the .bmt file a draft; listeners hear of each. */
    public WorkChain<List<ModelReference>> importModel(File file) {
        return WorkChain.start().make(() -> references(connected().importDrafts(file))).sendBack(added -> {
            // Listeners hear of each imported model in the order the server returned them.
            added.forEach(model -> listeners.forEach(listener -> listener.modelAdded(model)));
            return added;
        });
    }

    /**
     * Fills the store with the model and the other models that the user may read, with their
     * revisions, breakdown links and revision-locked symbols, and gives the model. Another model
     * that cannot be read is left out.
     */
    public WorkChain<MTModel> loadModel(ModelReference model) {
        return WorkChain.start().make(() -> {
            RepositoryServer connection = connected();
            // Reset first, so models from an earlier load are gone before the new set is read.
            resetStore(connection);
            // A failure here fails the whole chain: the requested model must load, unlike the
            // others below.
            Model loaded = ExportFile.readInto(connection.getContent(model.getID()).toFile(), store, model.getID());
            List<ModelRecord> records = connection.findReadable();
            for (ModelRecord record : records) {
                try {
                    // Skips models that are already in the store, such as the requested one.
                    if (store.findModel(record.getID()) == null) {
                        ExportFile.readInto(connection.getContent(record.getID()).toFile(), store, record.getID());
                    }
                } catch (IOException | RuntimeException ex) {
                    // Logged and skipped, so one unreadable model does not stop the load.
                    LOG.log(Level.WARNING, "The model " + record.getID() + " is left out", ex);
                }
            }
            // A second pass, run once every readable model is in the store, so follow() reuses
            // revisions already read instead of reading them again.
            for (ModelRecord record : records) {
                Model read = (Model) store.findModel(record.getID());
                // Only records whose getOrigin() is 0 have their revisions followed, but breakdown
                // keys are set for every model that was read.
                if (read != null && record.getOrigin() == 0) {
                    follow(read);
                }
                if (read != null) {
                    store.setBreakdownKeys(read, record.getBreakdownOf());
                }
            }
            // Locked symbols are set once, after all models are in.
            store.setRevisionLocked(connection.getLockedSymbols());
            return loaded;
        });
    }

    /** Empties the store of the open model. */
    public WorkChain<Boolean> closeCurrentModel() {
        return WorkChain.start().make(() -> {
            // The same reset as at login: the server's repository and languages, with no models.
            resetStore(connected());
            return true;
        });
    }

    /** Writes the model, with the title in the current language, as a .bmt file. */
    public Consumer<File> getExportFunction(MTCompleteModel model, String title) {
        // Casts to the store's Model class, so a model of any other MTCompleteModel class throws
        // ClassCastException.
        return ExportFile.writer((Model) model, title, store);
    }

    @Override
    public List<WorkflowState> getTransitions(long modelID) {
        return connected().getTransitions(modelID);
    }

    @Override
    public void transition(long modelID, WorkflowState state) {
        // After the server call, followOpen() reads the open model's state, revisions and locked
        // symbols again, so the store matches the server.
        connected().transition(modelID, state);
        followOpen(modelID);
    }

    @Override
    public void setEditLock(long modelID, boolean locked) {
        // Gets the same follow-up as transition(), since the lock changes what the server lets the
        // user write.
        connected().setEditLock(modelID, locked);
        followOpen(modelID);
    }

    @Override
    public MTUserHeader getEditLockHolder(long modelID) {
        return connected().getEditLockHolder(modelID);
    }

    private RepositoryServer connected() {
        RepositoryServer connection = server;
        // Read once into a local, so a logout from another thread cannot clear it between the
        // check and the return.
        if (connection == null) {
            throw new IllegalStateException("Not signed in to a server");
        }
        return connection;
    }

    private void resetStore(RepositoryServer connection) {
        RepositoryConfigurationManager config = RepositoryConfigurationManager.instance();
        // Needs at least one language: orElse evaluates languages.get(0) even when a default
        // exists, so an empty list throws IndexOutOfBoundsException.
        List<Language> languages = connection.getLanguages();
        // The repository takes its UUID from the server and its attribute and layer types from the
        // repository configuration.
        store.reset(new Repository(connection.getRepositoryUUID(), config.getAttributeTypes(), config.getLayerTypes()),
                languages, languages.stream().filter(Language::isDefaultLanguage).findFirst().orElse(languages.get(0)));
    }

    private List<ModelReference> references(List<ModelRecord> records) {
        return records.stream().map(this::reference).collect(Collectors.toList());
    }

    private ModelReference reference(ModelRecord record) {
        // Each reference keeps the session it was made with.
        return new ServerModelReference(record, connected());
    }

    private void followOpen(long modelID) {
        // Nothing is done when the model is not loaded in the store.
        Model open = (Model) store.findModel(modelID);
        if (open != null) {
            try {
                follow(open);
            } catch (IOException ex) {
                // Wrapped because transition() and setEditLock() declare no checked exceptions.
                throw new UncheckedIOException(ex);
            }
            // Locked symbols are read again, since the move or lock may have changed them.
            store.setRevisionLocked(connected().getLockedSymbols());
        }
    }

    /** Brings the model and its earlier revisions in the store to the server's records. */
    private void follow(Model model) throws IOException {
        RepositoryServer connection = connected();
        // The records come in the server's order, and the first one counts as the first revision.
        List<ModelRecord> records = connection.findRevisions(model.getID());
        List<MTRevisionInfo> revisions = new ArrayList<>();
        // Every info compares against the revision number of records.get(0), so records with
        // revisions 1, 2 and 3 make only revision 1 report isFirst(). An empty list runs neither
        // loop, so get(0) is never reached.
        records.forEach(record -> revisions.add(revision(record, records.get(0).getRevision())));
        for (int i = 0; i < records.size(); i++) {
            ModelRecord record = records.get(i);
            // Revisions already in the store are reused; missing ones are read from the server
            // under their own IDs.
            Model revision = (Model) store.findModel(record.getID());
            if (revision == null) {
                revision = ExportFile.readInto(connection.getContent(record.getID()).toFile(), store, record.getID());
            }
            revision.setWorkflowState(record.getState());
            // Whether a revision is writable follows the server's canWrite for that record.
            revision.setWritable(connection.canWrite(record));
            for (MTLanguage language : store.getCurrentLanguages()) {
                // A language counts as translated when the record lists its code; the cast holds
                // because resetStore() fills the store with Language objects.
                revision.setTranslated(language, record.getTranslated().contains(((Language) language).getCode()));
            }
            // Each revision gets the info at its own index together with the full shared list.
            revision.setRevisions(revisions.get(i), revisions);
        }
    }

    private static MTRevisionInfo revision(ModelRecord record, int first) {
        // The info reads the record on each call rather than copying its values.
        return new MTRevisionInfo() {
            @Override
            public long getID() {
                return record.getID();
            }

            @Override
            public int getRevision() {
                return record.getRevision();
            }

            @Override
            public boolean isFirst() {
                return record.getRevision() == first;
            }

            @Override
            public boolean isLocked() {
                return record.isLocked();
            }
        };
    }

    private MTLanguage mainLanguage() {
        // Prefers the language marked as default and otherwise takes the current one.
        return store.getCurrentLanguages().stream().filter(MTLanguage::isDefaultLanguage).findFirst()
                .orElse(store.getCurrentLanguage());
    }

    /** Saving a model on the server: its content, title in the default language, prefix and translated languages. */
    private void writeBack(Model model) {
        RepositoryServer connection = connected();
        MTLanguage main = mainLanguage();
        try {
            // A temporary file carries the content, because the server's save takes a path.
            Path file = Files.createTempFile("model", ".bmt");
            try {
                ExportFile.write(file.toFile(), model, null, store);
                // Collects the codes of the languages the model is translated into, looking only
                // at the current languages.
                List<String> translated = store.getCurrentLanguages().stream().filter(model::isTranslated)
                        .map(language -> ((Language) language).getCode()).collect(Collectors.toList());
                connection.save(model.getID(), file, model.getTitle(main), model.getPrefix(), translated);
            } finally {
                // Deleted in finally, so a failed save leaves no temporary file behind; a failed
                // delete throws as well.
                Files.delete(file);
            }
        } catch (IOException ex) {
            // Wrapped because write(Model) declares no checked exception.
            throw new UncheckedIOException(ex);
        }
    }
}
