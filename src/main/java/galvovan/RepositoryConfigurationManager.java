/*
 * Parses the repository configuration XML once, in the constructor, into symbol, relation and
 * model types, attribute types and layers, and serves them to the drawing board as the
 * RepositoryConfiguration service. Symbol types are read first, then given their group parents,
 * then model types link to symbol and relation types by ID, so that order must hold. Lookups of
 * unknown IDs return new bare objects named by the ID, never null. Feature flags come from the
 * root element's attributes unless a server's switches override them.
 */
package galvovan;

import java.awt.Font;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.store.AttributeType;
import se.pelrabex.mt.store.Layer;

/**
 * The repository configuration: the model, symbol, relation, attribute and layer types and the
 * feature switches, read from /repository-configuration.xml. It is also the RepositoryConfiguration
 * service.
 */
public class RepositoryConfigurationManager implements RepositoryConfiguration {

    /** The definer of the built-in model types. */
    private static final ModelExtension CORE = () -> UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");

    private static RepositoryConfigurationManager instance;

    /**
     * Kept after construction because the font and the feature flags read its attributes on every
     * call.
     */
    private final Element root;
    /**
     * LinkedHashMap keeps document order, so the lists returned below come out in the order the
     * XML declares.
     */
    private final Map<String, TypeImpl> symbolTypes = new LinkedHashMap<>();
    private final Map<String, EdgeTypeImpl> edgeTypes = new LinkedHashMap<>();
    private final Map<String, ModelTypeImpl> modelTypes = new LinkedHashMap<>();
    private final List<AttributeType> attributeTypes = new ArrayList<>();
    private final List<Layer> layerTypes = new ArrayList<>();
    /**
     * Volatile because setRepositorySwitches replaces the whole object, possibly from a thread
     * other than the readers; flag() reads whichever set was assigned last.
     */
    private volatile Properties repositorySwitches = new Properties();

    private RepositoryConfigurationManager() {
        try (InputStream in = RepositoryConfigurationManager.class.getResourceAsStream("/repository-configuration.xml")) {
            // Any failure, including a missing resource, becomes an IllegalStateException, so
            // instance() throws and keeps no instance; a later call tries again.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception ex) {
            throw new IllegalStateException("The repository configuration cannot be read", ex);
        }
        // getElementsByTagName matches descendants at any depth, so symbol types anywhere under
        // the root are read; each type's variants are those found under its element.
        for (Element e : children("symbol-type")) {
            TypeImpl type = new TypeImpl(e);
            symbolTypes.put(type.getID(), type);
            for (Element v : children(e, "variant")) {
                type.variants.add(new VariantImpl(v, type));
            }
        }
        // Runs only after every symbol type is in the map, because a group may name a type
        // declared later. Example: group="activity" makes the "activity" type the parent; a
        // missing group attribute reads as "" and matches nothing, so the type stays its own
        // parent.
        for (TypeImpl type : symbolTypes.values()) {
            type.parent = symbolTypes.getOrDefault(type.group, type);
        }
        for (Element e : children("relation-type")) {
            edgeTypes.put(e.getAttribute("id"), new EdgeTypeImpl(e));
        }
        for (Element e : children("model-type")) {
            ModelTypeImpl type = new ModelTypeImpl(e);
            // The symbols and relations attributes hold IDs separated by single spaces, looked up
            // in the maps filled above.
            for (String id : e.getAttribute("symbols").split(" ")) {
                type.symbols.add(symbolTypes.get(id));
            }
            for (String id : e.getAttribute("relations").split(" ")) {
                type.edges.add(edgeTypes.get(id));
            }
            modelTypes.put(type.getID(), type);
        }
        for (Element e : children("attribute-type")) {
            Map<SymbolType, Integer> positions = new LinkedHashMap<>();
            // Every symbol type gets the same position: position="3" maps each to 3 and also
            // passes 3 as the attribute's own position; a missing attribute reads as "" and
            // parseInt throws NumberFormatException.
            int position = Integer.parseInt(e.getAttribute("position"));
            symbolTypes.values().forEach(type -> positions.put(type, position));
            attributeTypes.add(new AttributeType(e.getAttribute("uuid"), e.getAttribute("input"),
                    e.getAttribute("data"), positions, position, names(e)));
        }
        for (Element e : children("layer-type")) {
            layerTypes.add(new Layer(e.getAttribute("id"), names(e)));
        }
    }

    public static synchronized RepositoryConfigurationManager instance() {
        if (instance == null) {
            instance = new RepositoryConfigurationManager();
        }
        return instance;
    }

    /** Registers the configuration as the RepositoryConfiguration service. */
    public static void register() {
        ExtensionFramework.registerService(RepositoryConfiguration.class.getName(), instance(), null);
    }

    /** The model types that may be created and opened as they are: all, unless the profile names some. */
    public List<ModelType> getAllowedModels() {
        List<String> allowed = ApplicationProfileManager.instance().getAllowedModels();
        List<ModelType> types = new ArrayList<>(modelTypes.values());
        // Example: the profile lists "a" while the configuration has a, b and c, giving [a]; an
        // empty profile list keeps all, and profile IDs the configuration lacks are ignored.
        types.removeIf(type -> !allowed.isEmpty() && !allowed.contains(type.getID()));
        return types;
    }

    public List<SymbolType> getAllowedSymbols() {
        // A fresh copy on each call, so callers may change it without changing the configuration.
        return new ArrayList<>(symbolTypes.values());
    }

    public List<EdgeType> getAllowedEdgeTypes() {
        return new ArrayList<>(edgeTypes.values());
    }

    public List<AttributeType> getAttributeTypes() {
        // Returns the internal list itself, not a copy, unlike the getAllowed methods.
        return attributeTypes;
    }

    public List<Layer> getLayerTypes() {
        return layerTypes;
    }

    /** The configured model type, or a bare one of that ID for a type the configuration lacks. */
    public ModelType findModelType(String id) {
        // A bare type has no names, symbols or relations, so getName() returns the ID; a new one
        // is made on every call for the same unknown ID.
        return Optional.<ModelType>ofNullable(modelTypes.get(id)).orElseGet(() -> new ModelTypeImpl(id));
    }

    /** The configured variant, or a bare one (of a bare type) for one the configuration lacks. */
    public SymbolVariant findVariant(String typeID, String variantID) {
        // getOrDefault builds the bare type even when the ID is found; an unknown type has no
        // variants, so every lookup under it yields a bare variant.
        TypeImpl type = symbolTypes.getOrDefault(typeID, new TypeImpl(typeID));
        return type.variants.stream().filter(v -> v.getID().equals(variantID)).findFirst()
                .orElseGet(() -> new VariantImpl(variantID, type));
    }

    public EdgeType findEdgeType(String id) {
        return Optional.<EdgeType>ofNullable(edgeTypes.get(id)).orElseGet(() -> new EdgeTypeImpl(id));
    }

    public Font getDefaultFont() {
        // fontSize must be an integer attribute of the root; a missing one reads as "" and
        // parseInt throws NumberFormatException.
        return new Font(root.getAttribute("fontName"), Font.PLAIN, Integer.parseInt(root.getAttribute("fontSize")));
    }

    public boolean isRevisions() {
        return flag("revisions");
    }

    public boolean isQuickdraw() {
        return flag("quickdraw");
    }

    public boolean isCenterCenterRelations() {
        return flag("centerCenterRelations");
    }

    @Override
    public boolean isCenterCenterRelationsEnabled() {
        return isCenterCenterRelations();
    }

    public boolean isLists() {
        return flag("lists");
    }

    public boolean isCopyBreakdownAttributes() {
        return flag("copyBreakdownAttributes");
    }

    public boolean isBreakdownSymbols() {
        return flag("breakdownSymbols");
    }

    private boolean flag(String name) {
        // A server switch wins over the root attribute of the same name. Example: revisions="true"
        // in the file with revisions=false from the server gives false; absent from both, the ""
        // default parses as false.
        return Boolean.parseBoolean(repositorySwitches.getProperty(name, root.getAttribute(name)));
    }

    /** The feature switches of a server's repository; they stand before the file's. Empty: the file's. */
    public void setRepositorySwitches(Properties switches) {
        // Replaces the previous set as a whole; passing an empty Properties makes every flag read
        // the file's value again.
        repositorySwitches = switches;
    }

    private List<Element> children(String name) {
        return children(root, name);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /** The element's names by language code ("en", "sv"). */
    private static Map<String, String> names(Element e) {
        Map<String, String> names = new HashMap<>();
        for (String language : Arrays.asList("en", "sv")) {
            // A missing attribute is stored as "" rather than left out, so both keys are always
            // present.
            names.put(language, e.getAttribute(language));
        }
        return names;
    }

    /** The name in the user interface language, English where it has none. */
    public static String name(Map<String, String> names, String fallback) {
        // Both keys always exist for names read by names(), so English is used only for languages
        // other than en and sv, and an empty sv name gives the fallback, not the English one. Bare
        // objects have an empty map and always give the fallback.
        String name = names.getOrDefault(Locale.getDefault().getLanguage(), names.get("en"));
        return name == null || name.isEmpty() ? fallback : name;
    }

    /** An ID and names in both languages. */
    private static class Named {

        private final String id;
        private final Map<String, String> names;

        Named(Element e) {
            this(e.getAttribute("id"), names(e));
        }

        Named(String id, Map<String, String> names) {
            this.id = id;
            this.names = names;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name(names, id);
        }

        @Override
        public String toString() {
            return id;
        }
    }

    private static class ModelTypeImpl extends Named implements ModelType {

        /**
         * Filled by the manager's constructor after this object is built, and handed to callers as
         * these same lists.
         */
        private final List<SymbolType> symbols = new ArrayList<>();
        private final List<EdgeType> edges = new ArrayList<>();

        ModelTypeImpl(Element e) {
            super(e);
        }

        ModelTypeImpl(String id) {
            super(id, new HashMap<>());
        }

        @Override
        public ModelExtension definedBy() {
            return CORE;
        }

        @Override
        public List<SymbolType> getSymbolTypes() {
            return symbols;
        }

        @Override
        public List<EdgeType> getEdgeTypes() {
            return edges;
        }
    }

    private static class TypeImpl extends Named implements SymbolType {

        private final String group;
        private final List<SymbolVariant> variants = new ArrayList<>();
        /**
         * Starts as the type itself, which bare types keep; the manager's constructor overwrites
         * it for configured types once all of them are read.
         */
        private SymbolType parent = this;

        TypeImpl(Element e) {
            super(e);
            group = e.getAttribute("group");
        }

        TypeImpl(String id) {
            super(id, new HashMap<>());
            group = "";
        }

        @Override
        public SymbolType getGroupParent() {
            return parent;
        }

        @Override
        public List<SymbolVariant> getVariants() {
            return variants;
        }

        /** The type's element carries its description in both languages. */
        @Override
        public Optional<String> getDescription() {
            // Empty when neither the current language nor English has a name, since getName() then
            // returns the ID; a name equal to the ID also counts as none.
            return Optional.of(getName()).filter(name -> !name.equals(getID()));
        }
    }

    private static class VariantImpl extends Named implements SymbolVariant {

        private final SymbolType type;

        VariantImpl(Element e, SymbolType type) {
            super(e);
            this.type = type;
        }

        VariantImpl(String id, SymbolType type) {
            super(id, new HashMap<>());
            this.type = type;
        }

        @Override
        public SymbolType getType() {
            return type;
        }
    }

    private static class EdgeTypeImpl extends Named implements EdgeType {

        EdgeTypeImpl(Element e) {
            super(e);
        }

        EdgeTypeImpl(String id) {
            super(id, new HashMap<>());
        }
    }
}
