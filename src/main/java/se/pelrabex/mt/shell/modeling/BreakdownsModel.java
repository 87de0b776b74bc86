/*
 * Creates, links, finds and removes breakdown models, with one overload for vertices or symbols
 * and one for edges. Creating makes a new model of a given type, while linking ties in an existing
 * model. getBreakdownType tells which model type a breakdown gets.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The breakdowns of symbols and relations: the models that describe them in more detail.
 */
public interface BreakdownsModel {

    /** Creates a model of the type as the breakdown of the vertex's symbol. */
    MTModelHeader createBreakdown(ModelType type, MTCompleteVertex vertex);

    /**
     * Works as the vertex form does, for a relation's edge.
     */
    MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge);

    /** Links an existing model as a breakdown. */
    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    /**
     * A symbol can have several breakdowns, so a set comes back.
     */
    Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol);

    Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge);

    void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol);

    /**
     * Removing takes the complete edge, while finding takes only its header.
     */
    void removeBreakdown(MTModelHeader model, MTCompleteEdge edge);

    /** The model type a breakdown of the type gets, null where the type is not allowed. */
    ModelType getBreakdownType(SymbolType type);

    ModelType getBreakdownType(EdgeType type);
}
