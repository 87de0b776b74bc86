package se.pelrabex.extensions.renderer;

import java.awt.Graphics2D;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Draws a model.
 */
public interface ModelRenderer {

    /** Paints the relations, then the vertices in list order, with their labels in the language. */
    void paint(Graphics2D g, Collection<? extends MTCompleteVertex> vertices, Collection<? extends MTCompleteEdge> edges,
            MTLanguage language);
}
