/*
 * A model loaded in full, combining the model header with the stored-object features of
 * MTDataObject. It owns its vertices and relations, and the methods here add, take out, put back
 * and reorder them. Titles and translated flags are kept per language, and the model can list its
 * revisions.
 */
package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;

/**
 * A loaded model with its vertices and relations.
 */
public interface MTCompleteModel extends MTModel, MTDataObject {

    String getTitle(MTLanguage language);

    /** Sets the title in the current language. */
    void setTitle(String title);

    void setType(ModelType type);

    /**
     * Sets the prefix; the workspace can find a model by its prefix, as it can by the reference ID
     * below.
     */
    void setPrefix(String prefix);

    /**
     * Sets the reference ID that findModelByReferenceID in the workspace looks models up by.
     */
    void setReferenceID(String referenceID);

    void setTranslated(MTLanguage language, boolean translated);

    /** The title in the language is a translation of its own. */
    boolean isTranslated(MTLanguage language);

    MTRevisionInfo getRevision();

    List<MTRevisionInfo> findRevisions();

    /** The union of all vertices, labels and control points. */
    Rectangle getBounds();

    List<MTCompleteVertex> getVertices();

    List<MTCompleteEdge> getEdges();

    /** Places the symbol at the point as a new vertex of this model. */
    MTCompleteVertex addSymbol(MTSymbolHeader symbol, Point location);

    /** Puts the vertex (back) into this model; a vertex already in it stays once. */
    void insertVertex(MTCompleteVertex vertex);

    /** Takes the vertex and the relations that end at it out of this model. */
    void removeVertex(MTCompleteVertex vertex);

    /**
     * Takes the relation out of the model; insertEdge can put the same object back.
     */
    void removeEdge(MTCompleteEdge edge);

    /** Puts the relation (back) into this model; a relation already in it stays once. */
    void insertEdge(MTCompleteEdge edge);

    /**
     * Creates a new relation of the type between two vertices, as addSymbol does for vertices.
     */
    MTCompleteEdge addEdge(EdgeType type, MTCompleteVertex from, MTCompleteVertex to);

    /** Puts the vertices in this order, from the bottom to the top one drawn. */
    void setVertexOrder(List<MTCompleteVertex> order);
}
