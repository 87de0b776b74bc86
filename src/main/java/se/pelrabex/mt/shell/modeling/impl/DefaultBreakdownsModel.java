/*
 * Maps symbol and edge types to the model type their breakdowns should use, and creates, links,
 * finds and removes breakdown models through an MTStore. The constructor reads the allowed model,
 * symbol and edge types from the repository configuration once, picks a fallback model type, and
 * fills two lookup maps that getBreakdownType later reads. Creating a breakdown makes and saves a
 * new model in the current workspace and links it to the source symbol or edge through the model
 * store. It can then fill the model's diagram with copies of the source and its neighbouring
 * symbols, laid out in columns. The create methods throw a RuntimeException when no store is set,
 * and setModelStore can replace the store after construction.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.RepositoryConfigurationManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;

/**
 * Default implementation of BreakdownsModel interface.
 *
 * It produces the following associations:
 *
 *      * APPLICATION, APPLICATION_COLLABORATION, APPLICATION_COMPONENT, APPLICATION_FUNCTION,
 *        APPLICATION_INTERACTION, APPLICATION_INTERFACE, APPLICATION_SERVICE -&gt; APPLICATION_MODEL
 *      * BUSINESS_OBJECT -&gt;  PRODUCT_MODEL
 *      * FORUM       -&gt;      ORGANISATION_MODEL
 *      * INTERESTED_PARTY -&gt; INTERESTED_PARTY_MODEL
 *      * ORGANISATION -&gt;     ORGANISATION_MODEL
 *      * PROBLEM      -&gt;     GENERAL_MODEL
 *      * PROCESS      -&gt;     PROCESS_MODEL
 *      * PROJECT      -&gt;     PROJECT_MODEL
 *      * REQUIREMENT  -&gt;     REQUIREMENT_MODEL
 *      * TARGET       -&gt;     REQUIREMENT_MODEL
 *      * INTERRELATES_WITH -&gt;REQUIREMENT_MODEL
 *      * POSSIBILITY  -&gt;     GENERAL_MODEL
 *      * RISK         -&gt;     GENERAL_MODEL
 *      * STRENGTH     -&gt;     GENERAL_MODEL
 *      * WEAKNESS     -&gt;     GENERAL_MODEL
 *
 * In addition, if no allowed model type can be associated with a certain symbol or edge type,
 * it will be mapped to GENERAL_MODEL if allowed, otherwise to PROCESS_MODEL if allowed,
 * otherwise to the first allowed model type.
 */
public class DefaultBreakdownsModel implements BreakdownsModel {

    /**
     * Read on every create, link and remove call; the create and link methods check it for null
     * first, the remove methods use it directly.
     */
    private MTStore store;

    /**
     * Filled only in the constructor and keyed by the allowed symbol types at that moment, so a
     * type not allowed then has no entry.
     */
    private final Map<SymbolType, ModelType> symbolBreakdowns = new HashMap<>();
    private final Map<EdgeType, ModelType> edgeBreakdowns = new HashMap<>();

    /**
     * Stays null if the configuration allows no model types, in which case every symbol or edge
     * type without a usable mapping maps to null.
     */
    private ModelType defaultModelType = null;

    /**
     * Both maps hold type IDs, not types; the constructor resolves each target ID against the
     * allowed models, so a mapping to a model type that is not allowed falls back to the default.
     */
    private static final Map<String, String> BREAKDOWN_MAP_RELATIONS = new HashMap<>();
    private static final Map<String, String> BREAKDOWN_MAP_SYMBOLS = new HashMap<>();

    static {
        BREAKDOWN_MAP_SYMBOLS.put("APPLICATION", "APPLICATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("APPLICATION_COLLABORATION", "APPLICATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("APPLICATION_COMPONENT", "APPLICATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("APPLICATION_FUNCTION", "APPLICATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("APPLICATION_INTERACTION", "APPLICATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("APPLICATION_INTERFACE", "APPLICATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("APPLICATION_SERVICE", "APPLICATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("BUSINESS_OBJECT", "PRODUCT_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("FORUM", "ORGANISATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("INTERESTED_PARTY", "INTERESTED_PARTY_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("ORGANISATION", "ORGANISATION_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("PROCESS", "PROCESS_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("PROJECT", "PROJECT_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("REQUIREMENT", "REQUIREMENT_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("TARGET", "REQUIREMENT_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("POSSIBILITY", "GENERAL_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("PROBLEM", "GENERAL_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("RISK", "GENERAL_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("STRENGTH", "GENERAL_MODEL");
        BREAKDOWN_MAP_SYMBOLS.put("WEAKNESS", "GENERAL_MODEL");

        BREAKDOWN_MAP_RELATIONS.put("INTERRELATES_WITH", "REQUIREMENT_MODEL");
    }

    public DefaultBreakdownsModel(MTStore store) {
        this.store = store;

        RepositoryConfigurationManager config = RepositoryConfigurationManager.instance();

        Map<String, ModelType> modelTypes = new HashMap<>();
        for(ModelType modelType : config.getAllowedModels()) {
            modelTypes.put(modelType.getID(), modelType);

            // GENERAL_MODEL always wins, otherwise the first allowed type is taken and a later
            // PROCESS_MODEL replaces it; for allowed [REQUIREMENT_MODEL, PROCESS_MODEL,
            // GENERAL_MODEL] the default moves REQUIREMENT_MODEL, PROCESS_MODEL, GENERAL_MODEL,
            // while GENERAL_MODEL listed first is never replaced.
            if(modelType.getID().equals("GENERAL_MODEL")) {
                defaultModelType = modelType;
            } else if(defaultModelType == null) {
                defaultModelType = modelType;
            } else if(!defaultModelType.getID().equals("GENERAL_MODEL") && modelType.getID().equals("PROCESS_MODEL")) {
                defaultModelType = modelType;
            }
        }

        config.getAllowedSymbols().forEach((SymbolType symbolType) -> {
            // An unmapped symbol ID makes get return null, and since modelTypes has no null key,
            // getOrDefault yields the default; TARGET gives REQUIREMENT_MODEL only when that type
            // is allowed.
            ModelType modelType = modelTypes.getOrDefault(BREAKDOWN_MAP_SYMBOLS.get(symbolType.getID()), defaultModelType);
            symbolBreakdowns.put(symbolType, modelType);
        });

        config.getAllowedEdgeTypes().forEach((EdgeType edgeType) -> {
            ModelType modelType = modelTypes.getOrDefault(BREAKDOWN_MAP_RELATIONS.get(edgeType.getID()), defaultModelType);
            edgeBreakdowns.put(edgeType, modelType);
        });        

    }

    /**
     * Only the store changes; the breakdown maps built in the constructor are kept as they are.
     */
    public void setModelStore(MTStore store) {
        this.store = store;
    }
        
    /**
     * Builds a new model of the given type titled after the vertex's symbol in each current
     * language, links it to that symbol, and, when the configuration enables breakdown symbols for
     * this model type, adds the symbol and possibly its neighbours to the new diagram.
     */
    @Override
    public MTModelHeader createBreakdown(ModelType type, MTCompleteVertex sourceVertex) {
        try {
            if(store == null) {
                throw new RuntimeException("No store available to persist data to");
            }
            MTCompleteSymbol symbol = sourceVertex.getSymbol();

            // The model gets a fresh random UUID string as its second creation argument.
            MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());

            for(MTLanguage lang : store.getCurrentLanguages()) {
                model.setTitle(lang, symbol.getTitle(lang));
            }

            // The symbol's reference ID is passed on only when it differs from the symbol's own
            // UUID and no model in the workspace already has it, so this path does not give two
            // models the same reference ID.
            if(!(symbol.getUUID().equals(symbol.getReferenceID())) && store.getCurrentWorkspace().findModelByReferenceID(symbol.getReferenceID()) == null) {
                model.setReferenceID(symbol.getReferenceID());
            }

            // Likewise a non-empty prefix is copied only while no workspace model uses it yet.
            if (symbol.getPrefix() != null && !symbol.getPrefix().isEmpty() && store.getCurrentWorkspace().findModelByPrefix(symbol.getPrefix()) == null) {
                model.setPrefix(symbol.getPrefix());
            }
            
            model.save();

            store.getModelStore().createBreakdown(model, symbol);

            // toCoreModel is true only for model types whose defining entity has this fixed UUID;
            // only those models get diagram content below.
            UUID coreID = UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");
            boolean toCoreModel = type.definedBy().getUUID().equals(coreID);
            // Both lists must match: a PROCESS symbol broken down into a SWIMLANE_MODEL copies its
            // neighbours, the same symbol into a GENERAL_MODEL does not.
            boolean copyInputsAndOutputs = Arrays.asList("PROCESS", "ACTIVITY", "PROJECT").contains(symbol.getTypeID())
                    && Arrays.asList("PROCESS_MODEL", "PRODUCT_MODEL", "SWIMLANE_MODEL").contains(type.getID());
            boolean copyVertexProperties = RepositoryConfigurationManager.instance().isCopyBreakdownAttributes();

            boolean bdSymbolsEnabled = toCoreModel && RepositoryConfigurationManager.instance().isBreakdownSymbols();

            // When this is false the returned model holds only its title, reference ID, prefix and
            // the breakdown link.
            if(bdSymbolsEnabled) {
                MTCompleteModel complete = model.load();

                MTSymbol expandedSymbol = symbol.expand();
                MTCompleteVertex brokenDownVertex = complete.addSymbol(expandedSymbol, new Point(50, 40));

                if(copyVertexProperties) {
                    brokenDownVertex.copyAttributes(sourceVertex);
                }

                Rectangle vertexBounds = brokenDownVertex.getBounds();
                // The copied vertex is moved to (20,20) when its label lies inside its bounds and
                // to (50,20) otherwise.
                if(vertexBounds.contains(brokenDownVertex.getLabelBounds())) {
                    vertexBounds.x = 20;
                    vertexBounds.y = 20;
                } else {
                    vertexBounds.x = 50;
                    vertexBounds.y = 20;
                }

                brokenDownVertex.setBounds(vertexBounds);

                // Each label keeps its offset from the vertex: a source at (300,200) with a label
                // at (290,260) has offset (-10,60), so with the vertex at (20,20) the label goes
                // to (10,80).
                for(MTLanguage lang : sourceVertex.getLanguages()) {
                    Rectangle slb = sourceVertex.getLabelBounds(lang);
                    Rectangle sb = sourceVertex.getBounds();
                    brokenDownVertex.setLabelBounds(lang, new Rectangle(vertexBounds.x + (slb.x - sb.x), vertexBounds.y + (slb.y - sb.y), slb.width, slb.height));
                }

                brokenDownVertex.save();

                if(copyInputsAndOutputs) {
                    Set<MTSymbolHeader> doNotCopy = new HashSet<MTSymbolHeader>();

                    doNotCopy.add(brokenDownVertex.getSymbol());

                    Collection<MTCompleteVertex> inputs = new HashSet<MTCompleteVertex>();
                    Collection<MTCompleteVertex> outputs = new HashSet<MTCompleteVertex>();

                    Collection<Long> inputIDs = new HashSet<Long>();
                    Collection<Long> outputIDs = new HashSet<Long>();

                    // Each edge of the source symbol adds its other end: the source end of an
                    // incoming edge as an input, the target end of an outgoing edge as an output,
                    // and a loop on the symbol itself adds neither.
                    List<Long> edgeIDs = symbol.findEdgeIDs();

                    if(!edgeIDs.isEmpty()) {
                        for(MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIDs)) {
                            if(edge.getFromSymbolID() != symbol.getID()) {
                                inputIDs.add(edge.getFromSymbolID());
                            }

                            if(edge.getToSymbolID() != symbol.getID()) {
                                outputIDs.add(edge.getToSymbolID());
                            }
                        }

                        // The union fetches a symbol that is both input and output only once; its
                        // single vertex then goes into both collections.
                        Set<Long> symbolIDs = new HashSet<Long>(inputIDs);
                        symbolIDs.addAll(outputIDs);

                        List<MTSymbol> symbols = store.getSymbolStore().findSymbols(new ArrayList<>(symbolIDs));

                        for(MTSymbol s : symbols) {
                            // Every neighbour starts at (100,100); its real place is set by the
                            // column layout further down.
                            MTCompleteVertex newVertex = complete.addSymbol(s, new Point(100, 100));

                            if(inputIDs.contains(s.getID())) {
                                inputs.add(newVertex);
                            }

                            if(outputIDs.contains(s.getID())) {
                                outputs.add(newVertex);
                            }

                            // Attributes come from the first vertex in the source diagram that
                            // shows this symbol and is joined to the source vertex, checking
                            // incoming edges before outgoing ones; with no such vertex none are
                            // copied.
                            Stream.concat(sourceVertex.getInEdges().stream().map(e -> e.getFrom()).filter(v -> v.getSymbol().equals(s)),
                                    sourceVertex.getOutEdges().stream().map(e -> e.getTo()).filter(v -> v.getSymbol().equals(s))).findFirst().ifPresent(v -> newVertex.copyAttributes(v));
                        }
                    }

                    // Inputs form a column centred at x=50 and outputs one centred at x=510, both
                    // starting at y=120; a vertex in both sets is placed twice and keeps its
                    // output position.
                    positionVerticesVertically(inputs, 50, 120);
                    positionVerticesVertically(outputs, 510, 120);

                    // Merging into a set inserts and saves a vertex that is both input and output
                    // only once.
                    Collection<MTCompleteVertex> all = new HashSet<MTCompleteVertex>(inputs);
                    all.addAll(outputs);

                    for(MTCompleteVertex v : all) {
                        complete.insertVertex(v);
                        v.save();
                    }
                }

                // The model is saved after all its vertices have been inserted and saved.
                complete.save();
            }            

            return model;
        } catch(MTRemoteChangeException ex) {
            // The checked remote-change exception is rethrown unchecked, so callers see a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only links an existing model to the symbol; nothing new is created in the workspace.
     */
    @Override
    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        if(store != null) {
            store.getModelStore().createBreakdown(model, symbol);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }

    /**
     * Expands the header to the full edge and collects its breakdown headers into a set, dropping
     * duplicates.
     */
    @Override
    public Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge) {
        MTEdge fullEdge = edge.expand();
        List<MTModelHeader> breakdowns = fullEdge.findBreakdownHeaders();

        return new HashSet<>(breakdowns);
    }

    @Override
    public Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol) {
        MTSymbol fullSymbol = symbol.expand();
        List<MTModelHeader> breakdowns = fullSymbol.findBreakdownHeaders();

        return new HashSet<>(breakdowns);
    }

    /**
     * Delegates unlinking to the model store; the model itself is not deleted here.
     */
    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol) {
        store.getModelStore().removeBreakdown(model, symbol);
    }

    /**
     * Titles the model per language as the two end symbols' titles joined by a slash, such as
     * "Order/Invoice", links it to the edge, and always places both end symbols in its diagram.
     */
    @Override
    public MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge) {
        try {
            if(store == null) {
                throw new RuntimeException("No store available to persist data to");
            }
            MTModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());

            for(MTLanguage lang : store.getCurrentLanguages()) {
                model.setTitle(lang, edge.getFrom().getSymbol().getTitle(lang) + "/"
                        + edge.getTo().getSymbol().getTitle(lang));
            }
            
            model.save();

            store.getModelStore().createBreakdown(model, edge);

            MTCompleteModel complete = model.load();

            MTCompleteVertex input = complete.addSymbol(edge.getFrom().getSymbol(), new Point(100, 100));
            MTCompleteVertex output = complete.addSymbol(edge.getTo().getSymbol(), new Point(100, 100));
            // Both vertices are centred at x=100, the source symbol at y=50 and the target one
            // below it at 50 plus the first vertex's height plus 50.
            positionVerticesVertically(Arrays.asList(input, output), 100, 50);

            for(MTCompleteVertex vertex : Arrays.asList(input, output)) {
                complete.insertVertex(vertex);
                vertex.save();
            }

            complete.save();

            return model;
        } catch(MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        if(store != null) {
            store.getModelStore().createBreakdown(model, edge);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteEdge edge) {
        store.getModelStore().removeBreakdown(model, edge);
    }

    /**
     * Returns null for any symbol type that was not allowed when this object was constructed; the
     * edge version below works the same way.
     */
    @Override
    public ModelType getBreakdownType(SymbolType symbolType) {
        return symbolBreakdowns.get(symbolType);
    }

    @Override
    public ModelType getBreakdownType(EdgeType edgeType) {
        return edgeBreakdowns.get(edgeType);
    }

    /**
     * Centres each vertex horizontally on x and stacks them downward with a 50 gap, so three
     * vertices 40 high land at y=120, 210 and 300; order follows the collection's iteration, which
     * for a HashSet is unspecified.
     */
    private void positionVerticesVertically(Collection<MTCompleteVertex> vertices, int x, int y) {
        for(MTCompleteVertex vertex : vertices) {
            Rectangle bounds = vertex.getBounds();
            bounds.x = x - bounds.width / 2;
            bounds.y = y;
            vertex.setBounds(bounds);

            y += bounds.height + 50;
        }
    }

}
