/*
 * Describes a symbol's drawing as indexed shapes, counted for given bounds and queried per fill or
 * stroke mode.
 */
package se.pelrabex.extensions.drawable;

import java.awt.Rectangle;

/**
 * The shapes that draw a symbol.
 */
public interface Drawable {

    enum PaintMode {
        FILL, STROKE
    }

    int getShapeCount(Rectangle bounds);

    boolean isPaintTransformable(PaintMode mode, int shapeIndex);
}
