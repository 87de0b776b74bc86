package se.pelrabex.mt.drawingboard.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.extensions.store.WorkflowState.EDITABLE;
import static se.pelrabex.extensions.store.WorkflowState.UNDER_REVISION;
import static se.pelrabex.mt.drawingboard.SwingLookup.await;

import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.store.MTRevisionInfo;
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
        source.reload();
        await(() -> !source.getModels(EDITABLE).isEmpty());
        return source;
    }

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    private static ModelReference find(ServerDrawingBoardDataSource source, WorkflowState state, String title) {
        return source.getModels(state).stream().filter(m -> m.getTitle().equals(title)).findFirst().orElseThrow();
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
}
