package se.pelrabex.extensions.renderer;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Draws symbols.
 */
public interface DrawableRenderer {

    /** Paints the shape of the variant within the bounds. */
    void paint(Graphics2D g, SymbolVariant variant, Rectangle bounds);
}
