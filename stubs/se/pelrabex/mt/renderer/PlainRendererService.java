package se.pelrabex.mt.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.router.CenterEdgeRouter;
import se.pelrabex.mt.router.StraightEdgeRouter;

/**
 * STAND-IN for the renderer plug-in's services: it hands out the plain renderer and draws the
 * icons of symbol variants (their shape) and of model types (two joined boxes in the type's colour),
 * and tells which colours of a symbol may be changed.
 */
public class PlainRendererService implements RendererService, DrawableIconFactory, DrawableFactory {

    private final PlainRenderer renderer = new PlainRenderer();

    /** Registers the renderer service, the icon and drawable factories and the two edge routers as services. */
    public static PlainRendererService register() {
        PlainRendererService service = new PlainRendererService();
        ExtensionFramework.registerService(RendererService.class.getName(), service, null);
        ExtensionFramework.registerService(DrawableIconFactory.class.getName(), service, null);
        ExtensionFramework.registerService(DrawableFactory.class.getName(), service, null);
        ExtensionFramework.registerService(EdgeRouter.class.getName(), new StraightEdgeRouter(), null);
        ExtensionFramework.registerService(EdgeRouter.class.getName(), new CenterEdgeRouter(), null);
        return service;
    }

    @Override
    public String getDefaultFlavor() {
        return "plain";
    }

    @Override
    public ModelRenderer createModelRenderer(String flavor) {
        return renderer;
    }

    @Override
    public DrawableRenderer createDrawableRenderer(String flavor) {
        return renderer;
    }

    @Override
    public Drawable createDrawable(SymbolVariant variant) {
        return renderer.drawable(variant);
    }

    @Override
    public Icon createDrawableIcon(SymbolVariant variant, Dimension size) {
        BufferedImage image = image(size);
        Graphics2D g = graphics(image);
        renderer.paint(g, variant, new Rectangle(1, size.height / 6, size.width - 3, size.height * 2 / 3));
        g.dispose();
        return new ImageIcon(image);
    }

    @Override
    public Icon createDrawableIcon(ModelType type, Dimension size) {
        BufferedImage image = image(size);
        Graphics2D g = graphics(image);
        int w = size.width, h = size.height;
        g.setColor(Color.getHSBColor((type.getID().hashCode() & 0xff) / 255f, 0.35f, 0.95f));
        g.fillRect(1, 1, w / 2, h / 3);
        g.fillRect(w / 3, h * 2 / 3 - 2, w * 2 / 3 - 2, h / 3);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(Math.max(1, w / 16f)));
        g.drawRect(1, 1, w / 2, h / 3);
        g.drawRect(w / 3, h * 2 / 3 - 2, w * 2 / 3 - 2, h / 3);
        g.drawLine(w / 4, h / 3 + 1, w / 4, h * 5 / 6);
        g.drawLine(w / 4, h * 5 / 6, w / 3, h * 5 / 6);
        g.dispose();
        return new ImageIcon(image);
    }

    private static BufferedImage image(Dimension size) {
        return new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    }

    private static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }
}
