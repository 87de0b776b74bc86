/*
 * Static, stateless helpers for offscreen images and drawing quality. Each image helper takes a
 * configuration that may be null and then falls back to SwingX's default-screen versions. The
 * private constructor keeps the class from being instantiated.
 */
package se.pelrabex.auth.ui;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import org.jdesktop.swingx.util.GraphicsUtilities;

/**
 * Images that paint fast on a screen, made for its configuration, or by SwingX for the default
 * screen when there is none.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /** An image of the size with the transparency of the given one. */
    public static BufferedImage createCompatibleImage(GraphicsConfiguration configuration, BufferedImage image,
            int width, int height) {
        // Only the source image's transparency is used; its contents are not copied. For example,
        // an opaque 200 by 100 source with width and height 50 gives a new opaque 50 by 50 image.
        return configuration == null ? GraphicsUtilities.createCompatibleImage(image, width, height)
                : configuration.createCompatibleImage(width, height, image.getTransparency());
    }

    /** A translucent image of the size. */
    public static BufferedImage createCompatibleImage(GraphicsConfiguration configuration, int width, int height) {
        // Translucent images keep per-pixel alpha, so areas never painted stay see-through.
        return configuration == null ? GraphicsUtilities.createCompatibleTranslucentImage(width, height)
                : configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
    }

    /** Antialiased, high-quality drawing with bilinear image scaling. */
    public static void applyRenderingHints(Graphics2D g) {
        // The hints are set on the given graphics itself, so pass a created copy to keep them off
        // a shared one.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }
}
