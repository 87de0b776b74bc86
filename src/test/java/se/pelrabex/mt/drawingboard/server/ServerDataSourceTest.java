package se.pelrabex.mt.drawingboard.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.extensions.store.WorkflowState.DRAFT;
import static se.pelrabex.extensions.store.WorkflowState.EDITABLE;
import static se.pelrabex.extensions.store.WorkflowState.NEW;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_APPROVAL;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_REVIEW;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_REVISION;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.auth.MTAuth;
import se.pelrabex.mt.store.InMemoryStore;
import se.pelrabex.mt.store.Language;
import se.pelrabex.mt.store.Model;
import se.pelrabex.mt.store.Repository;

class ServerDataSourceTest {

    private static final String SERVER = "3f0e5a52-8c1e-4a8e-9a57-0c2f6c1d7e11";

    @TempDir
    static Path settings;
    @TempDir
    Path folder;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void signInService() {
        System.setProperty("2c8.appdata.roaming", settings.toString());
        System.setProperty("2c8.appdata.local", settings.toString());
        ApplicationProperties.setProperty("servers", SERVER + "|Example");
        MTAuth.startProduct();
    }

    @BeforeEach
    void copyTheExampleRepository() throws Exception {
        Path example = Paths.get("example-repository");
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : files.skip(1).collect(Collectors.toList())) {
                Files.copy(file, folder.resolve(example.relativize(file).toString()));
            }
        }
        ApplicationProperties.setProperty("server." + SERVER + ".folder", folder.toString());
    }

    private ServerDrawingBoardDataSource signIn(String firstName, String lastName) throws Exception {
        ApplicationProperties.setProperty("user.firstName", firstName);
        ApplicationProperties.setProperty("user.lastName", lastName);
        RepositoryConfigurationDudemeister config = RepositoryConfigurationDudemeister.instance();
        Language en = Language.of("en", true);
        ServerDrawingBoardDataSource source = new ServerDrawingBoardDataSource(new InMemoryStore(
                new Repository("lite", config.getAttributeTypes(), config.getLayerTypes()), List.of(en), en),
                new ServerConnectionFactory());
        source.setServer(ExtensionFramework.getService(ProductTicket.class).getServers().get(0));
        source.login();
        source.addDataSourceListener(new ServerDrawingBoardDataSource.DataSourceListener() {
            @Override
            public void dataLoaded() {
                record("loaded");
            }

            @Override
            public void modelAdded(ModelReference model) {
                record("added " + model.getTitle());
            }

            @Override
            public void modelRemoved(ModelReference model) {
                record("removed " + model.getTitle());
            }
        });
        events.clear();
        source.reload();
        await(() -> events.contains("loaded"));
        events.clear();
        return source;
    }

    private void record(String event) {
        events.add(SwingUtilities.isEventDispatchThread() ? event : "off the event thread: " + event);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    private static List<String> titles(Collection<? extends ModelReference> models) {
        return models.stream().map(ModelReference::getTitle).sorted().collect(Collectors.toList());
    }

    private static ModelReference find(ServerDrawingBoardDataSource source, WorkflowState state, String title) {
        return source.getModels(state).stream().filter(m -> m.getTitle().equals(title)).findFirst().orElseThrow();
    }

    private static List<String> names(List<MTUserHeader> users) {
        return users.stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
    }

    @Test
    void theListsHoldTheSignedInUsersModelsByStateAndRole() throws Exception {
        ServerDrawingBoardDataSource anna = signIn("Anna", "Berg");
        assertEquals(List.of("Customer journey", "Order handling"), titles(anna.getModels(DRAFT)));
        assertEquals(List.of("Supplier evaluation"), titles(anna.getModels(NEW)));
        assertEquals(List.of("Order to delivery", "Organisation"), titles(anna.getModels(EDITABLE)));
        assertEquals(List.of("Product portfolio"), titles(anna.getModels(UNDER_REVISION)));
        assertEquals(List.of("Complaints"), titles(anna.getModels(UNDER_REVIEW)));
        assertEquals(List.of("New web shop", "Quality requirements"), titles(anna.getModels(UNDER_APPROVAL)));
        assertEquals(List.of("Order to delivery", "Organisation", "Product portfolio", "Supplier evaluation"),
                titles(anna.getModelsAsMaintainer()));
        assertEquals(List.of("Complaints", "Stakeholders"), titles(anna.getModelsAsReviewer()));
        assertEquals(List.of("New web shop", "Quality requirements", "Recruitment"), titles(anna.getModelsAsApprover()));
        assertEquals(List.of("Warehouse ideas"), titles(signIn("Bo", "Dahl").getModels(DRAFT)));

        ModelReference order = find(anna, EDITABLE, "Order to delivery");
        assertEquals(2, order.getRevision());
        assertNull(find(anna, DRAFT, "Order handling").getRevision());
        assertEquals("Default", order.getWorkspaceTitle());
        assertEquals("Anna Berg", anna.getUser().getFullName());
        assertEquals("Modelers", anna.getCurrentPermissionGroup().getTitle());
        assertEquals(2, anna.getCurrentPermissionGroups().size());
        assertTrue(anna.getStore().isRemote());
        MTServer server = anna.getStore().getServer();
        assertEquals(List.of("Anna Berg", "Bo Dahl"), names(server.findMaintainersByModel(order.getID())));
        assertEquals("https://approve.example.com/#/repository/1/workspace/1/model/5",
                server.getApproveAddress(1, 5, 1).toString());
        assertTrue(anna.getSubscriptionExpiration().isPresent());
        assertEquals(7, anna.getModelTypes().size());
    }

    @Test
    void aDraftIsMadeAndDeletedOnTheServerAndTheListenersHearOfIt() throws Exception {
        ServerDrawingBoardDataSource bo = signIn("Bo", "Dahl");
        ServerDrawingBoardDataSource anna = signIn("Anna", "Berg");
        ModelReference draft = get(anna.addModel("PROCESS_MODEL", "Invoicing").done());
        assertEquals(DRAFT, draft.getWorkflowState());
        assertEquals(List.of("added Invoicing"), events);
        assertFalse(get(bo.removeModel(draft).done()), "not Bo's draft");
        assertFalse(get(anna.removeModel(find(anna, UNDER_REVIEW, "Complaints")).done()), "not a draft");
        assertTrue(get(anna.removeModel(draft).done()));
        assertEquals(List.of("added Invoicing", "removed Invoicing"), events);
        anna.reload();
        await(() -> events.contains("loaded"));
        assertEquals(List.of("Customer journey", "Order handling"), titles(anna.getModels(DRAFT)));
    }

    @Test
    void anExportFileIsImportedAsDrafts() throws Exception {
        ServerDrawingBoardDataSource anna = signIn("Anna", "Berg");
        List<ModelReference> drafts = get(anna.importModel(folder.resolve("models/5.bmt").toFile()).done());
        assertEquals(List.of("Order to delivery"), titles(drafts));
        assertEquals(List.of("added Order to delivery"), events);
        Model model = (Model) get(anna.loadModel(drafts.get(0)).done());
        assertEquals(4, model.getVertices().size());
        assertEquals(DRAFT, model.getWorkflowState());

        File broken = Files.writeString(folder.resolve("broken.bmt"), "<modeling-tool-export>").toFile();
        assertThrows(ExecutionException.class, () -> get(anna.importModel(broken).done()));
    }

    @Test
    void aLoadedModelIsInTheStoreAndItsSavesReachTheServer() throws Exception {
        ServerDrawingBoardDataSource anna = signIn("Anna", "Berg");
        Model model = (Model) get(anna.loadModel(find(anna, EDITABLE, "Order to delivery")).done());
        assertSame(model, anna.getStore().getModelStore().findModel(5));
        assertEquals(4, model.getVertices().size());
        assertTrue(model.getEditState().isEditable());
        Language sv = Language.of("sv", false);
        assertTrue(model.isTranslated(sv));
        model.setTitle("Order to cash");
        model.setTranslated(sv, false);
        model.save();

        ServerDrawingBoardDataSource again = signIn("Anna", "Berg");
        Model reloaded = (Model) get(again.loadModel(find(again, EDITABLE, "Order to cash")).done());
        assertEquals("Order to cash", reloaded.getTitle());
        assertEquals("Order till leverans", reloaded.getTitle(sv));
        assertFalse(reloaded.isTranslated(sv));
        assertEquals(4, reloaded.getVertices().size());

        Model reviewed = (Model) get(anna.loadModel(find(anna, UNDER_REVIEW, "Complaints")).done());
        assertFalse(reviewed.canUserWrite());
        assertThrows(IllegalStateException.class, reviewed::save);
    }

    @Test
    void theServerAllowsMovesByStateAndRoleAndTheListsFollow() throws Exception {
        ServerDrawingBoardDataSource anna = signIn("Anna", "Berg");
        assertEquals(List.of(UNDER_APPROVAL, UNDER_REVISION), anna.getTransitions(9));
        assertEquals(List.of(), anna.getTransitions(10), "Carl reviews it");
        assertEquals(List.of(NEW), anna.getTransitions(1));
        assertThrows(IllegalStateException.class, () -> anna.transition(10, UNDER_APPROVAL));

        anna.transition(9, UNDER_APPROVAL);
        anna.transition(1, NEW);
        anna.reload();
        await(() -> events.contains("loaded"));
        assertEquals(List.of(), titles(anna.getModels(UNDER_REVIEW)));
        assertEquals(List.of("Order handling", "Supplier evaluation"), titles(anna.getModels(NEW)));
        assertTrue(titles(anna.getModelsAsMaintainer()).contains("Order handling"), "the sender maintains it");
        assertEquals(List.of("Complaints", "New web shop"), titles(signIn("Carl", "Ek").getModels(UNDER_APPROVAL)));
    }

    @Test
    void startingARevisionKeepsTheReleasedModelAsALockedEarlierRevision() throws Exception {
        ServerDrawingBoardDataSource anna = signIn("Anna", "Berg");
        Model model = (Model) get(anna.loadModel(find(anna, EDITABLE, "Order to delivery")).done());
        assertEquals(2, model.findRevisions().size());
        anna.transition(5, UNDER_REVISION);

        assertEquals(UNDER_REVISION, model.getWorkflowState());
        assertEquals(3, model.getRevision().getRevision());
        List<MTRevisionInfo> revisions = model.findRevisions();
        assertEquals(List.of(1, 2, 3), revisions.stream().map(MTRevisionInfo::getRevision).collect(Collectors.toList()));
        assertTrue(revisions.get(0).isFirst() && revisions.get(1).isLocked() && !revisions.get(2).isLocked());
        Model released = (Model) anna.getStore().getModelStore().findModel(revisions.get(1).getID());
        assertEquals(4, released.getVertices().size());
        assertFalse(released.getEditState().isEditable());
        assertSame(released.getVertices().get(0).getSymbol(), model.getVertices().get(0).getSymbol());
        Model first = (Model) anna.getStore().getModelStore().findModel(revisions.get(0).getID());
        assertEquals(3, first.getVertices().size());
    }

    @Test
    void subscriptionsAndEditLocksAreKeptOnTheServer() throws Exception {
        ServerDrawingBoardDataSource anna = signIn("Anna", "Berg");
        assertTrue(anna.getStore().getServer().isSubscribed(5));
        anna.getStore().getServer().setSubscribed(5, false);
        anna.getStore().getServer().setSubscribed(7, true);
        ServerDrawingBoardDataSource bo = signIn("Bo", "Dahl");
        assertFalse(bo.getStore().getServer().isSubscribed(7));
        ServerDrawingBoardDataSource again = signIn("Anna", "Berg");
        assertFalse(again.getStore().getServer().isSubscribed(5));
        assertTrue(again.getStore().getServer().isSubscribed(7));

        anna.setEditLock(5, true);
        assertEquals("Anna Berg", bo.getEditLockHolder(5).getFullName());
        Model locked = (Model) get(bo.loadModel(find(bo, EDITABLE, "Order to delivery")).done());
        assertFalse(locked.canUserWrite());
        assertThrows(IllegalStateException.class, () -> bo.setEditLock(5, false));
        anna.setEditLock(5, false);
        locked = (Model) get(bo.loadModel(find(bo, EDITABLE, "Order to delivery")).done());
        assertTrue(locked.canUserWrite());
    }
}
