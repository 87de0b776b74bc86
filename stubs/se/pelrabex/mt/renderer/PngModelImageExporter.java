package se.pelrabex.mt.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;

/**
 * STAND-IN for the renderer plug-in's PNG export: draws the model with the renderer service's
 * default model renderer on white, in the size given by the "width" and "height" properties
 * (lengths such as "250px"). The plain renderer has no shadows or fill images, so "use.shadows"
 * and "fillImgDirectory" are not read.
 */
public class PngModelImageExporter implements ModelImageExporter {

    private final RendererService renderers;

    public PngModelImageExporter(RendererService renderers) {
        this.renderers = renderers;
    }

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Properties properties) throws IOException {
        int width = Math.max(1, (int) Math.ceil(Length.parse(properties.getProperty("width")).getValue()));
        int height = Math.max(1, (int) Math.ceil(Length.parse(properties.getProperty("height")).getValue()));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        renderers.createModelRenderer(renderers.getDefaultFlavor()).paint(g, model.getVertices(), model.getEdges(), language);
        g.dispose();
        ImageIO.write(image, "png", out);
    }
}
