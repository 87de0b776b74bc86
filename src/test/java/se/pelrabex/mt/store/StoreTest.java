/*
 * Tests an in-memory store and the local drawing-board source built on it. The tests cover service
 * registration, building models of every allowed type, an export and reload through a .bmt file in
 * both languages, rejection of malformed files, symbol search by name, and switching the content
 * language. JUnit creates a fresh instance for each test, so every test gets its own store, with
 * English and Swedish available and English current. The describe and item helpers flatten a model
 * into text so that an original and a reloaded copy can be compared as strings.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.RepositoryConfigurationManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.local.LocalDrawingBoardDataSource.InvalidExportFileException;

class StoreTest {

    private static final Language EN = new Language("en", "English", true);
    private static final Language SV = new Language("sv", "Svenska", false);
    /**
     * Identifier of the repository attribute type that the tests write per-language data into.
     */
    private static final String DESCRIPTION = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";

    @TempDir
    Path dir;

    private final RepositoryConfigurationManager config = RepositoryConfigurationManager.instance();
    /**
     * The store is built with the repository id "lite", the languages EN and SV, and EN as the
     * starting language.
     */
    private final InMemoryStore store = new InMemoryStore(
            new Repository("lite", config.getAttributeTypes(), config.getLayerTypes()), List.of(EN, SV), EN);
    private final LocalDrawingBoardDataSource source = new LocalDrawingBoardDataSource(store);

    @Test
    void theStoreAndConfigurationAreRegisteredAsServices() {
        // The property has to be set before register runs for the value to be in effect during
        // registration.
        System.setProperty("user.home", dir.toString());
        InMemoryStore registered = InMemoryStore.register();
        RepositoryConfigurationManager.register();

        assertSame(registered, ExtensionFramework.getStore());
        assertEquals("lite", registered.getCurrentRepository().getUUID());
        assertFalse(registered.isRemote());
        assertEquals(1, registered.getCurrentLanguages().size());
        assertTrue(ExtensionFramework.getService(RepositoryConfiguration.class).isCenterCenterRelationsEnabled());
    }

    @Test
    void eachAllowedModelTypeTakesItsSymbolsAndRelationsAndARenameKeepsTheOtherLanguage() throws Exception {
        // The list of actual ids is passed as the failure message, so a missing model type shows
        // what was there instead.
        List<String> ids = config.getAllowedModels().stream().map(ModelType::getID).collect(Collectors.toList());
        assertTrue(ids.containsAll(Arrays.asList("GENERAL_MODEL", "PROCESS_MODEL", "PRODUCT_MODEL", "ORGANISATION_MODEL",
                "INTERESTED_PARTY_MODEL", "REQUIREMENT_MODEL", "PROJECT_MODEL")), ids.toString());
        for (ModelType type : config.getAllowedModels()) {
            MTCompleteModel model = source.createModel(type);
            // Each new vertex is joined to the one before it by the type's first edge type, making
            // a chain: n vertices give n-1 edges, so three variants give the edges 1-2 and 2-3.
            // The null check skips the first vertex, and the test relies on every allowed model
            // type offering at least two variants in total.
            MTCompleteVertex previous = null;
            for (SymbolType symbolType : type.getSymbolTypes()) {
                for (SymbolVariant variant : symbolType.getVariants()) {
                    MTCompleteVertex vertex = model.addSymbol(symbol(variant, variant.getName(), ""), new Point(10, 10));
                    if (previous != null) {
                        model.addEdge(type.getEdgeTypes().get(0), previous, vertex);
                    }
                    previous = vertex;
                }
            }
            model.save();

            assertEquals(type.getName(), model.getTitle());
            assertSame(model, store.getModelStore().findModel(model.getID()));
            // distinct keeps the first occurrence of each type, so this holds only if vertices
            // follow the order of getSymbolTypes and every symbol type has at least one variant.
            assertEquals(type.getSymbolTypes(), model.getVertices().stream().map(MTCompleteVertex::getType).distinct()
                    .collect(Collectors.toList()));
            assertEquals(model.getVertices().size() - 1, model.getEdges().size());
            // The last vertex in the chain only receives an edge, so it has exactly one.
            assertEquals(1, previous.getSymbol().findEdgeIDs().size());
        }

        // The English title is "Order" and the Swedish title is then replaced, so getTitle must
        // switch to the Swedish one once SV becomes current.
        MTCompleteSymbol order = symbol(config.findVariant("PROCESS", "PROCESS"), "Order", "Order");
        order.setTitle(SV, "Beställning");
        assertEquals("Order", order.getTitle());
        store.setCurrentLanguage(SV);
        assertEquals("Beställning", order.getTitle());
    }

    @Test
    void aTwoLanguageModelComesBackFromItsFileInEachLanguage() throws Exception {
        // The cast gives access to the package-level fields and setters used below.
        Model model = (Model) source.createModel(config.findModelType("PROCESS_MODEL"));
        model.setTitle(SV, "Beställning");
        model.setPrefix("1.2");
        model.setTranslated(SV, true);
        MTAttributeType description = store.getCurrentRepository().findAttributeType(DESCRIPTION);
        model.getAttribute(description).setData(EN, "<p>How orders go</p>");
        model.getAttribute(description).setData(SV, "<p>Hur order går</p>");
        Symbol take = symbol(config.findVariant("PROCESS", "PROCESS"), "Take order", "Ta order");
        Symbol ship = symbol(config.findVariant("ACTIVITY", "ACTIVITY"), "Ship", "Skicka");
        take.getAttribute(description).setData(SV, "Tar emot");
        take.getAttribute(description).setTranslated(SV, true);
        Vertex first = model.addSymbol(take, new Point(10, 20));
        Vertex second = model.addSymbol(ship, new Point(300, 20));
        // Non-default label bounds, colours, font and flags are set so that the round trip has
        // more than default values to compare.
        first.setLabelBounds(SV, new Rectangle(5, 90, 140, 20));
        first.fillColor = Color.ORANGE;
        first.labelColor = new Color(10, 20, 30, 40);
        first.labelFont = new Font("Serif", Font.BOLD, 14);
        first.frozen = true;
        second.showLabel = false;
        Edge edge = model.addEdge(config.findEdgeType("FLOW"), first, second);
        edge.controlPoints.add(new Point(150, 40));
        edge.labelAlongLine = true;
        // The link document holds English content only, and the managed note holds Swedish content
        // only, so each language's reload must bring back its own documents.
        StoredDocument link = (StoredDocument) store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
        link.titles.put(EN, "Guide");
        link.titles.put(SV, "Guiden");
        link.contents.put(EN, "https://docs.example/guide");
        link.save();
        take.connectDocument(link);
        StoredDocument note = new StoredDocument(store, UUID.randomUUID().toString(), StoredDocument.MANAGED);
        note.contents.put(SV, "<p>Anteckning</p>");
        note.save();
        model.connectDocument(note);
        model.save();
        File file = dir.resolve("order.bmt").toFile();
        // The model is exported under the title "Ordering". The English title is set to the same
        // value afterwards so that the in-memory model matches what the reloaded English model
        // shows.
        source.getExportFunction(model, "Ordering").accept(file);
        model.setTitle(EN, "Ordering");
        // Both snapshots must be taken before loading, because describe switches the store's
        // current language as a side effect.
        String english = describe(model, EN);
        String swedish = describe(model, SV);

        List<MTLanguage> languages = source.getLanguages(file);
        assertEquals(Arrays.asList("English", "Svenska"), languages.stream().map(MTLanguage::getTitle).collect(Collectors.toList()));
        // Index 0 is English, as the assertion just above confirms.
        MTCompleteModel english2 = source.loadModel(file, languages.get(0));
        assertNotSame(model, english2);
        assertEquals(english, describe(english2, EN));
        assertEquals(swedish, describe(source.loadModel(file, languages.get(1)), SV));
    }

    @Test
    void aFileThatIsNotABmtIsRefusedWhicheverIsReadFirst() throws Exception {
        File whole = dir.resolve("whole.bmt").toFile();
        source.getExportFunction(source.createModel(config.findModelType("GENERAL_MODEL")), "Plan").accept(whole);
        // The bad files are plain text, XML with another root element, an empty file, a valid
        // export cut to 100 characters, and a complete export with a vertex naming a symbol that
        // does not exist.
        List<Path> files = Arrays.asList(Files.writeString(dir.resolve("notes.bmt"), "just some text"),
                Files.writeString(dir.resolve("other.bmt"), "<?xml version=\"1.0\"?><project/>"),
                Files.createFile(dir.resolve("empty.bmt")),
                Files.writeString(dir.resolve("half.bmt"), Files.readString(whole.toPath()).substring(0, 100)),
                Files.writeString(dir.resolve("lost.bmt"), Files.readString(whole.toPath())
                        .replace("</model>", "<vertex symbol=\"nothing\"/></model>")));
        for (Path file : files) {
            // The path is the failure message, so a file that is wrongly accepted can be
            // identified.
            assertThrows(InvalidExportFileException.class, () -> source.loadModel(file.toFile(), EN), file.toString());
        }
        // The last file is left out here, so only loading it is required to fail.
        for (Path file : files.subList(0, 4)) {
            assertThrows(InvalidExportFileException.class, () -> source.getLanguages(file.toFile()), file.toString());
        }
    }

    @Test
    void symbolsAreFoundByNameAndByTheModelsTheyStandIn() {
        Model first = store.createModel(config.findModelType("GENERAL_MODEL"), "m1");
        Model second = store.createModel(config.findModelType("PROCESS_MODEL"), "m2");
        // The English title contains a soft hyphen, yet the search for "customer order" below
        // still finds it.
        Symbol order = symbol(config.findVariant("PROCESS", "PROCESS"), "Cus\u00ADtomer order", "Kundorder");
        // This symbol has exactly the searched title but is never saved, and it is absent from the
        // results.
        store.createSymbol(order.getVariant(), "unsaved").setTitle(EN, "Customer order");
        first.addSymbol(order, new Point());
        first.save();
        second.addSymbol(order, new Point());
        second.save();
        MTWorkspace workspace = store.getCurrentWorkspace();

        List<Long> found = workspace.findSymbolsByName("customer order", List.of(EN), true, false);
        assertEquals(List.of(order.getID()), found);
        assertEquals(List.of(), workspace.findSymbolsByName("customer order", List.of(EN), true, true));
        // The Swedish title is not matched when only EN is searched. Searching both languages with
        // the flags false, false matches the fragment "kund".
        assertEquals(List.of(), workspace.findSymbolsByName("Kundorder", List.of(EN), true, false));
        assertEquals(List.of(order.getID()), workspace.findSymbolsByName("kund", List.of(EN, SV), false, false));
        List<MTSymbol> symbols = new ArrayList<>();
        workspace.createQuery().symbols().select(found).execute().getIterator(MTSymbol.class).forEach(symbols::add);
        assertEquals(List.of(order), symbols);
        // The symbol is reported for both models, with true only for first, the model it was added
        // to first.
        assertEquals(Map.of(first, true, second, false), order.findParticipatesInModels());
    }

    @Test
    void switchingTheContentLanguageNotifiesAndTitlesFollow() {
        Model model = store.createModel(config.findModelType("GENERAL_MODEL"), "m");
        model.setTitle(EN, "Plan");
        model.setTitle(SV, "Planen");
        model.getAttribute(store.getCurrentRepository().findAttributeType(DESCRIPTION)).setData(SV, "Om planen");
        List<MTLanguage> heard = new ArrayList<>();
        store.addLanguageListener(heard::add);

        // The first call passes a new Language equal to SV, and the second passes SV itself. Only
        // one notification is expected, so selecting a language equal to the current one again
        // does not notify.
        store.setCurrentLanguage(new Language("sv", "Svenska", false));
        store.setCurrentLanguage(SV);

        assertEquals(List.of(SV), heard);
        assertEquals("Planen", model.getTitle());
        assertEquals("Om planen", model.getAttribute(store.getCurrentRepository().findAttributeType(DESCRIPTION)).getData());
        // A language that is not among the store's languages is rejected.
        assertThrows(IllegalArgumentException.class, () -> store.setCurrentLanguage(new Language("de", "Deutsch", false)));
    }

    /**
     * Creates a symbol with a random id, gives it both titles and saves it.
     */
    private Symbol symbol(SymbolVariant variant, String english, String swedish) {
        Symbol symbol = store.createSymbol(variant, UUID.randomUUID().toString());
        symbol.setTitle(EN, english);
        symbol.setTitle(SV, swedish);
        symbol.save();
        return symbol;
    }

    /** Everything the store holds for the model, as seen in the language. */
    private String describe(MTCompleteModel complete, MTLanguage language) {
        // The store is left in this language after the call returns.
        store.setCurrentLanguage(language);
        Model model = (Model) complete;
        StringBuilder text = new StringBuilder();
        // List.of throws on null elements, so every value here must be non-null. Values that can
        // be null, such as colours, are wrapped in String.valueOf further down.
        text.append(List.of(model.getUUID(), model.getTypeID(), model.getTitle(), model.getPrefix(),
                model.getReferenceID(),
                model.getWorkflowState(), model.translated)).append('\n');
        item(text, model);
        for (Vertex v : model.vertices) {
            text.append(List.of(v.getSymbol().getUUID(), v.getVariant().getID(), v.getSymbol().getTitle(),
                    v.getBounds(),
                    v.getLabelBounds(), v.getLabelFont(), String.valueOf(v.fillColor), String.valueOf(v.lineColor),
                    String.valueOf(v.labelColor), v.isFrozen(), v.isHolder(), v.isLockedProportions(),
                            v.isCenterLabel(),
                    v.isShowLabel(), v.layer.getID())).append('\n');
            item(text, v.getSymbol());
        }
        // Endpoints are written as vertex indexes rather than objects, because a reloaded model
        // holds different vertex instances.
        for (Edge e : model.edges) {
            text.append(List.of(model.vertices.indexOf(e.getFrom()), model.vertices.indexOf(e.getTo()),
                    e.getType().getID(),
                    e.controlPoints, e.routerID, e.isHideArrows(), e.isLabelAlongLine())).append('\n');
        }
        return text.toString();
    }

    private void item(StringBuilder text, Item item) {
        // Each entry records an attribute's type id, data and translated flag. Document details
        // follow, and a newline ends each item.
        item.attributes.values().forEach(a -> text.append(List.of(a.getType().getUUID(), a.getData(), a.translated)));
        for (Document document : item.documents) {
            MTDocument d = (MTDocument) document;
            text.append(List.of(d.getTitle(), d.getContent(), d.getContentSource(), d.getIcon()));
        }
        text.append('\n');
    }
}
