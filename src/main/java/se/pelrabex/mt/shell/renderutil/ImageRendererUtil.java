/*
 * Turns a set of vertices and relations into a white-background RGB image and encodes such images
 * to bytes. The image is cropped to the vertices and their labels in the chosen language, plus the
 * shared margin on every side. render reads the renderer and language fields on every call, so the
 * setters can switch either one between renders.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.gui.Margin;

/**
 * Renders parts of models to images, in one content language.
 */
public class ImageRendererUtil {

    private ModelRenderer renderer;
    private MTLanguage language;

    public ImageRendererUtil(RendererService rendererService, MTRepository repository, MTLanguage language) {
        // Starts with a renderer of the service's default flavor. setRenderer can replace it.
        this.renderer = rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        this.language = language;
    }

    public void setRenderer(ModelRenderer renderer) {
        this.renderer = renderer;
    }

    public void setLanguage(MTLanguage language) {
        this.language = language;
    }

    /** An image of the vertices (at least one) and relations, with the margin around them. */
    public BufferedImage render(Collection<? extends MTCompleteVertex> vertices, Collection<? extends MTCompleteEdge> edges) {
        // The vertices must not be empty: area starts as null and is grown and sized after the
        // loop. The area covers vertex and label bounds only.
        Rectangle area = null;
        for (MTCompleteVertex v : vertices) {
            // Only the label bounds for this utility's language are counted, so labels in other
            // languages do not widen the image.
            Rectangle r = v.getBounds().union(v.getLabelBounds(language));
            area = area == null ? r : area.union(r);
        }
        int margin = Margin.instance().getSize();
        // grow adds the margin on all four sides. For example, area (10, 20, 100×50) with margin 5
        // becomes (5, 15, 110×60).
        area.grow(margin, margin);
        BufferedImage image = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // TYPE_INT_RGB has no alpha and starts black, so the background is painted white before
        // the model.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, area.width, area.height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Shifts model coordinates so that the top-left corner of the area lands at pixel 0,0.
        // Without it the model would be drawn off-image.
        g.translate(-area.x, -area.y);
        renderer.paint(g, vertices, edges, language);
        // Frees the graphics context. The painted image stays valid.
        g.dispose();
        return image;
    }

    /** The image in a format ImageIO writes, such as "png" or "bmp". */
    public static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ImageIO.write returns false when it has no writer for the format. The result is then
            // an empty array, not an exception.
            ImageIO.write(image, format, out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }
}
