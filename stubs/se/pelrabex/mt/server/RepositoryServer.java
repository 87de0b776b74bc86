package se.pelrabex.mt.server;

import static se.pelrabex.extensions.store.WorkflowState.ARCHIVED;
import static se.pelrabex.extensions.store.WorkflowState.DRAFT;
import static se.pelrabex.extensions.store.WorkflowState.EDITABLE;
import static se.pelrabex.extensions.store.WorkflowState.NEW;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_APPROVAL;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_REVIEW;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_REVISION;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.store.ExportFile;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.store.Repository;

/**
 * STAND-IN for the repository server, which is not part of this program. It runs in-process, with
 * no network, over the folder that the setting "server.&lt;id&gt;.folder" names for a server of the
 * product ticket. server.properties there holds the repository ("id|title|uuid"), the workspace
 * ("id|title"), the languages ("code|title|default;..."), the permission groups
 * ("id|title|default;..."), the users ("user.&lt;id&gt;=first|last|email|group,group"), and optionally
 * "subscription.expires" (an ISO date-time) and "approve.address" (a web address with {repository},
 * {workspace} and {model}), and feature switches of the repository configuration (such as
 * "revisions=true"). models/&lt;id&gt;.properties is a model's record (see ModelRecord), and
 * models/&lt;id&gt;.bmt its content as an export file. symbols.properties holds "locked", the UUIDs
 * of the revision-locked symbols (those of a released model, until a new revision of each is
 * started), and "comment.&lt;uuid&gt;", the comment of a symbol's latest revision. One instance is
 * one signed-in session; all that it knows is read from the folder on each call, so sessions on
 * one folder see each other's changes. The server decides who sees and changes what, by workflow state and role.
 */
public class RepositoryServer {

    /** The roles a user has in a model, with the record key that lists their holders. */
    public enum Role {
        OWNER("owner"), MAINTAINER("maintainers"), REVIEWER("reviewers"), APPROVER("approvers");

        final String key;

        Role(String key) {
            this.key = key;
        }
    }

    /** The moves the server allows: from, to, and the role that may make the move. */
    private static final Object[][] TRANSITIONS = {
        {DRAFT, NEW, Role.OWNER}, {NEW, DRAFT, Role.OWNER}, {NEW, UNDER_REVIEW, Role.REVIEWER},
        {EDITABLE, UNDER_REVISION, Role.MAINTAINER}, {EDITABLE, ARCHIVED, Role.MAINTAINER},
        {UNDER_REVISION, UNDER_REVIEW, Role.MAINTAINER},
        {UNDER_REVIEW, UNDER_APPROVAL, Role.REVIEWER}, {UNDER_REVIEW, UNDER_REVISION, Role.REVIEWER},
        {UNDER_APPROVAL, EDITABLE, Role.APPROVER}, {UNDER_APPROVAL, UNDER_REVISION, Role.APPROVER}};

    public static final class User implements MTUserHeader {

        final String id;
        final String[] fields;

        User(String id, String[] fields) {
            this.id = id;
            this.fields = fields;
        }

        @Override
        public String getFullName() {
            return (fields[0] + " " + fields[1]).trim();
        }
    }

    public static final class Group implements MTPermissionGroup {

        final String[] fields;

        Group(String[] fields) {
            this.fields = fields;
        }

        @Override
        public String getTitle() {
            return fields[1];
        }

        @Override
        public boolean isDefaultGroup() {
            return fields.length > 2 && "default".equals(fields[2]);
        }
    }

    private final Path models;
    private final Path symbols;
    private final Properties settings;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Language> languages = new ArrayList<>();
    private final String[] repository;
    private final String[] workspace;
    private User user;
    private Group group;

    public RepositoryServer(Path folder) {
        models = folder.resolve("models");
        symbols = folder.resolve("symbols.properties");
        settings = load(folder.resolve("server.properties"));
        repository = settings.getProperty("repository").split("\\|");
        workspace = settings.getProperty("workspace").split("\\|");
        for (String[] language : entries("languages")) {
            languages.add(new Language(language[0], language[1], language.length > 2 && "default".equals(language[2])));
        }
        entries("groups").forEach(fields -> groups.add(new Group(fields)));
        for (String key : new TreeSet<>(settings.stringPropertyNames())) {
            if (key.startsWith("user.")) {
                users.put(key.substring(5), new User(key.substring(5), settings.getProperty(key).split("\\|", -1)));
            }
        }
    }

    /**
     * Connects to the server of the ticket's server ID: the folder of its setting. The server
     * refuses the connection once its subscription has expired.
     */
    public static RepositoryServer connect(String serverID) throws IOException {
        String folder = ApplicationProperties.getProperty("server." + serverID + ".folder");
        if (folder == null || !Files.isDirectory(Paths.get(folder))) {
            throw new IOException("No repository folder for the server " + serverID + " (setting server." + serverID
                    + ".folder)");
        }
        RepositoryServer server = new RepositoryServer(Paths.get(folder));
        if (server.getSubscriptionExpiration().filter(expires -> expires.isBefore(ZonedDateTime.now())).isPresent()) {
            throw new IOException("The subscription of the server " + serverID + " has expired");
        }
        return server;
    }

    /** Signs the user in, known by e-mail address or by name; the default group becomes current. */
    public synchronized User login(String email, String firstName, String lastName) {
        user = users.values().stream().filter(u -> !email.isEmpty() && email.equalsIgnoreCase(u.fields[2])
                || firstName.equalsIgnoreCase(u.fields[0]) && lastName.equalsIgnoreCase(u.fields[1])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such user on the server: " + email));
        List<Group> mine = getGroups();
        group = mine.stream().filter(Group::isDefaultGroup).findFirst().orElse(mine.isEmpty() ? null : mine.get(0));
        return user;
    }

    public synchronized User getUser() {
        return user;
    }

    /** The signed-in user's permission groups. */
    public synchronized List<Group> getGroups() {
        List<String> ids = Arrays.asList(user.fields.length > 3 ? user.fields[3].split(",") : new String[0]);
        return groups.stream().filter(g -> ids.contains(g.fields[0])).collect(Collectors.toList());
    }

    public synchronized Group getCurrentGroup() {
        return group;
    }

    public synchronized void setCurrentGroup(MTPermissionGroup group) {
        if (!getGroups().contains(group)) {
            throw new IllegalArgumentException("Not a group of the user: " + group.getTitle());
        }
        this.group = (Group) group;
    }

    public long getRepositoryID() {
        return Long.parseLong(repository[0]);
    }

    public String getRepositoryTitle() {
        return repository[1];
    }

    public String getRepositoryUUID() {
        return repository[2];
    }

    public long getWorkspaceID() {
        return Long.parseLong(workspace[0]);
    }

    public String getWorkspaceTitle() {
        return workspace[1];
    }

    /** The content languages, the default one marked. */
    public List<Language> getLanguages() {
        return new ArrayList<>(languages);
    }

    public Optional<ZonedDateTime> getSubscriptionExpiration() {
        return Optional.ofNullable(settings.getProperty("subscription.expires")).map(ZonedDateTime::parse);
    }

    public URI getApproveAddress(long repositoryID, long modelID, long workspaceID) {
        String address = settings.getProperty("approve.address");
        return address == null ? null : URI.create(address.replace("{repository}", "" + repositoryID)
                .replace("{workspace}", "" + workspaceID).replace("{model}", "" + modelID));
    }

    /** The model types a draft may have. */
    public List<ModelType> getModelTypes() {
        return RepositoryConfigurationManager.instance().getAllowedModels();
    }

    /**
     * The signed-in user's models in the state: drafts and models sent for review are the owner's,
     * models under review the reviewers', under approval the approvers', the rest the maintainers'.
     */
    public synchronized List<ModelRecord> findModels(WorkflowState state) {
        Role role = state == DRAFT || state == NEW ? Role.OWNER
                : state == UNDER_REVIEW ? Role.REVIEWER : state == UNDER_APPROVAL ? Role.APPROVER : Role.MAINTAINER;
        return records().stream().filter(r -> r.getOrigin() == 0 && r.getState() == state && r.has(role, user.id))
                .collect(Collectors.toList());
    }

    /** The models past draft in which the signed-in user has the role. */
    public synchronized List<ModelRecord> findModels(Role role) {
        return records().stream().filter(r -> r.getOrigin() == 0 && r.getState() != DRAFT && r.has(role, user.id))
                .collect(Collectors.toList());
    }

    public synchronized List<User> findUsers(long modelID, Role role) {
        ModelRecord record = find(modelID);
        return users.values().stream().filter(u -> record.has(role, u.id)).collect(Collectors.toList());
    }

    public synchronized ModelRecord createDraft(String typeID, String title) {
        ModelType type = RepositoryConfigurationManager.instance().findModelType(typeID);
        if (type == null) {
            throw new IllegalArgumentException("No model type " + typeID);
        }
        ModelRecord record = newDraft(typeID, title);
        getContent(record.getID());
        return record;
    }

    private ModelRecord newDraft(String typeID, String title) {
        Properties values = new Properties();
        values.setProperty("type", typeID);
        values.setProperty("title", title);
        values.setProperty("owner", user.id);
        ModelRecord record = new ModelRecord(nextID(), values);
        setState(record, DRAFT);
        return record;
    }

    /** Deletes the signed-in user's draft; false for any other model. */
    public synchronized boolean deleteDraft(long modelID) {
        ModelRecord record = find(modelID);
        if (record.getState() != DRAFT || !record.has(Role.OWNER, user.id)) {
            return false;
        }
        try {
            Files.deleteIfExists(models.resolve(modelID + ".bmt"));
            Files.delete(models.resolve(modelID + ".properties"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return true;
    }

    /**
     * Makes each model of the export file a draft of the signed-in user: a new model, with its own
     * UUID, whose symbols keep theirs.
     */
    public synchronized List<ModelRecord> importDrafts(File file) throws IOException {
        List<Language> fileLanguages = ExportFile.readLanguages(file);
        InMemoryStore scratch = scratch();
        ExportFile.read(file, fileLanguages.stream().filter(Language::isDefaultLanguage).findFirst()
                .orElse(fileLanguages.get(0)), scratch);
        List<ModelRecord> drafts = new ArrayList<>();
        for (Model model : scratch.getModels()) {
            ModelRecord record = newDraft(model.getTypeID(), model.getTitle());
            Path content = models.resolve(record.getID() + ".bmt");
            ExportFile.write(content.toFile(), model, null, scratch);
            Files.writeString(content, Files.readString(content).replace("uuid=\"" + model.getUUID() + "\"",
                    "uuid=\"" + UUID.randomUUID() + "\""));
            drafts.add(record);
        }
        return drafts;
    }

    /** The model's content file; a model without one gets an empty model of its type and title. */
    public synchronized Path getContent(long modelID) {
        ModelRecord record = find(modelID);
        Path file = models.resolve(modelID + ".bmt");
        if (!Files.exists(file)) {
            InMemoryStore scratch = scratch();
            ModelType type = RepositoryConfigurationManager.instance().findModelType(record.getTypeID());
            Model model = scratch.createModel(type, UUID.randomUUID().toString());
            languages.forEach(language -> model.setTitle(language, record.getTitle()));
            model.setPrefix(record.getPrefix());
            model.save();
            try {
                ExportFile.write(file.toFile(), model, null, scratch);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return file;
    }

    /**
     * Whether the signed-in user may change the model: an owner a draft, a maintainer a model
     * being maintained, never an earlier revision nor a model that another user holds locked.
     */
    public synchronized boolean canWrite(ModelRecord record) {
        String holder = record.values.getProperty("lockedBy");
        return record.getOrigin() == 0 && (holder == null || holder.equals(user.id))
                && (record.getState() == DRAFT ? record.has(Role.OWNER, user.id)
                        : (record.getState() == EDITABLE || record.getState() == UNDER_REVISION)
                                && record.has(Role.MAINTAINER, user.id));
    }

    /** Stores the model's new content, with its title, prefix and translated languages. */
    public synchronized void save(long modelID, Path content, String title, String prefix,
            Collection<String> translated) {
        ModelRecord record = find(modelID);
        if (!canWrite(record)) {
            throw new IllegalStateException(user.getFullName() + " may not change the model " + modelID);
        }
        try {
            Files.copy(content, models.resolve(modelID + ".bmt"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        record.values.setProperty("title", title);
        if (prefix == null) {
            record.values.remove("prefix");
        } else {
            record.values.setProperty("prefix", prefix);
        }
        record.setList("translated", new LinkedHashSet<>(translated));
        store(record);
    }

    /** The states the signed-in user may move the model to. */
    public synchronized List<WorkflowState> getTransitions(long modelID) {
        ModelRecord record = find(modelID);
        List<WorkflowState> states = new ArrayList<>();
        for (Object[] move : TRANSITIONS) {
            if (record.getOrigin() == 0 && move[0] == record.getState() && record.has((Role) move[2], user.id)) {
                states.add((WorkflowState) move[1]);
            }
        }
        return states;
    }

    /**
     * Moves the model on. Sending a draft makes its owner its maintainer if it has none; starting
     * a revision of a released model keeps the released one as a locked earlier revision.
     */
    public synchronized void transition(long modelID, WorkflowState state) {
        if (!getTransitions(modelID).contains(state)) {
            throw new IllegalStateException("The server does not allow this move to " + state);
        }
        ModelRecord record = find(modelID);
        if (state == NEW && record.list(Role.MAINTAINER.key).isEmpty()) {
            record.values.setProperty(Role.MAINTAINER.key, user.id);
        }
        if (record.getState() == EDITABLE && state == UNDER_REVISION) {
            Properties values = (Properties) record.values.clone();
            values.setProperty("origin", "" + modelID);
            values.setProperty("locked", "true");
            values.remove("subscribers");
            values.remove("lockedBy");
            ModelRecord earlier = new ModelRecord(nextID(), values);
            try {
                Files.copy(getContent(modelID), models.resolve(earlier.getID() + ".bmt"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            values.remove("breakdownOf");
            setState(earlier, ARCHIVED);
            record.values.setProperty("revision", "" + (record.getRevision() + 1));
        }
        if (state == EDITABLE) {
            lockSymbols(modelID);
        }
        setState(record, state);
    }

    private void setState(ModelRecord record, WorkflowState state) {
        record.values.setProperty("state", state.name());
        record.values.setProperty("changed", Instant.now().toString());
        store(record);
    }

    /** The model and its earlier revisions, the first revision first. */
    public synchronized List<ModelRecord> findRevisions(long modelID) {
        ModelRecord record = find(modelID);
        long origin = record.getOrigin() == 0 ? modelID : record.getOrigin();
        return records().stream().filter(r -> r.getID() == origin || r.getOrigin() == origin)
                .sorted(Comparator.comparingInt(ModelRecord::getRevision)).collect(Collectors.toList());
    }

    /** Takes or releases the signed-in user's edit lock, which keeps other users from changing the model. */
    public synchronized void setEditLock(long modelID, boolean locked) {
        ModelRecord record = find(modelID);
        User holder = getEditLockHolder(modelID);
        if (holder != null && holder != user) {
            throw new IllegalStateException("The model is locked by " + holder.getFullName());
        }
        if (locked && !canWrite(record)) {
            throw new IllegalStateException(user.getFullName() + " may not lock the model " + modelID);
        }
        if (locked) {
            record.values.setProperty("lockedBy", user.id);
        } else {
            record.values.remove("lockedBy");
        }
        store(record);
    }

    public synchronized User getEditLockHolder(long modelID) {
        return users.get(find(modelID).values.getProperty("lockedBy", ""));
    }

    public synchronized boolean isSubscribed(long modelID) {
        return find(modelID).list("subscribers").contains(user.id);
    }

    public synchronized void setSubscribed(long modelID, boolean subscribed) {
        ModelRecord record = find(modelID);
        Set<String> subscribers = record.list("subscribers");
        if (subscribed) {
            subscribers.add(user.id);
        } else {
            subscribers.remove(user.id);
        }
        record.setList("subscribers", subscribers);
        store(record);
    }

    private InMemoryStore scratch() {
        RepositoryConfigurationManager config = RepositoryConfigurationManager.instance();
        Repository scratch = new Repository(getRepositoryUUID(), config.getAttributeTypes(), config.getLayerTypes());
        return new InMemoryStore(scratch, languages,
                languages.stream().filter(Language::isDefaultLanguage).findFirst().orElse(languages.get(0)));
    }

    private long nextID() {
        return records().stream().mapToLong(ModelRecord::getID).max().orElse(0) + 1;
    }

    private ModelRecord find(long modelID) {
        Path file = models.resolve(modelID + ".properties");
        if (!Files.exists(file)) {
            throw new IllegalArgumentException("No model " + modelID + " on the server");
        }
        return read(file);
    }

    private List<ModelRecord> records() {
        List<ModelRecord> records = new ArrayList<>();
        if (Files.isDirectory(models)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(models, "*.properties")) {
                files.forEach(file -> records.add(read(file)));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        records.sort(Comparator.comparingLong(ModelRecord::getID));
        return records;
    }

    private static ModelRecord read(Path file) {
        Properties values = load(file);
        if (!values.containsKey("changed")) {
            try {
                values.setProperty("changed", Files.getLastModifiedTime(file).toInstant().toString());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        String name = file.getFileName().toString();
        return new ModelRecord(Long.parseLong(name.substring(0, name.indexOf('.'))), values);
    }

    private void store(ModelRecord record) {
        try {
            Files.createDirectories(models);
            try (OutputStream out = Files.newOutputStream(models.resolve(record.getID() + ".properties"))) {
                record.values.store(out, null);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static Properties load(Path file) {
        Properties values = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            values.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return values;
    }

    private List<String[]> entries(String key) {
        return Arrays.stream(settings.getProperty(key, "").split(";")).filter(s -> !s.isBlank())
                .map(s -> s.trim().split("\\|")).collect(Collectors.toList());
    }

    /** The settings of server.properties, the repository's feature switches among them. */
    public Properties getSettings() {
        return (Properties) settings.clone();
    }

    /** The models the signed-in user may read: all but the drafts and sent models of others. */
    public synchronized List<ModelRecord> findReadable() {
        return records().stream()
                .filter(r -> r.getState() != DRAFT && r.getState() != NEW || r.has(Role.OWNER, user.id))
                .collect(Collectors.toList());
    }

    /** Keeps the symbols and relations that the model is the breakdown of. */
    public synchronized void setBreakdownOf(long modelID, Collection<String> keys) {
        ModelRecord record = find(modelID);
        record.setList("breakdownOf", new LinkedHashSet<>(keys));
        store(record);
    }

    public synchronized Set<String> getLockedSymbols() {
        return Arrays.stream(symbolSettings().getProperty("locked", "").split(",")).filter(s -> !s.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Starts a new revision of the revision-locked symbol: it is no longer locked. */
    public synchronized void reviseSymbol(String uuid, String comment) {
        Set<String> locked = getLockedSymbols();
        if (!locked.remove(uuid)) {
            throw new IllegalStateException("The symbol " + uuid + " is not revision-locked");
        }
        storeSymbols(locked, uuid, comment);
    }

    /** A released model's symbols are locked. */
    private void lockSymbols(long modelID) {
        Set<String> locked = getLockedSymbols();
        try {
            ExportFile.readInto(getContent(modelID).toFile(), scratch(), 0).getVertices()
                    .forEach(vertex -> locked.add(vertex.getSymbol().getUUID()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        storeSymbols(locked, null, null);
    }

    private Properties symbolSettings() {
        return Files.exists(symbols) ? load(symbols) : new Properties();
    }

    private void storeSymbols(Set<String> locked, String uuid, String comment) {
        Properties values = symbolSettings();
        values.setProperty("locked", String.join(",", locked));
        if (uuid != null) {
            values.setProperty("comment." + uuid, comment);
        }
        try (OutputStream out = Files.newOutputStream(symbols)) {
            values.store(out, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
