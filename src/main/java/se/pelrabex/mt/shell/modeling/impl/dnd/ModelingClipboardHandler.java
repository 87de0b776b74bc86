package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;

/**
 * Puts model selections on the system clipboard, with an image of them for other programs, and
 * reads them back.
 */
public class ModelingClipboardHandler {

    private static final DataFlavor MODEL_FLAVOR = new ModelFlavor();

    private final ImageRendererUtil imageRenderer;

    public ModelingClipboardHandler(ImageRendererUtil imageRenderer) {
        this.imageRenderer = imageRenderer;
    }

    /** The action is the DnDConstants action: copy, or move for a cut. */
    public void copy(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges, int action) {
        BufferedImage image = imageRenderer.render(vertices, edges);
        clipboard().setContents(new ModelSelectionTransferable(action, vertices, edges,
                ImageRendererUtil.encode(image, "bmp"), ImageRendererUtil.encode(image, "png"), null, null, null, image),
                null);
    }

    public boolean canPaste() {
        try {
            return clipboard().isDataFlavorAvailable(MODEL_FLAVOR);
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    /** The vertices and relations on the clipboard, then the action; empty when it holds none. */
    public List<Object> getContents() {
        try {
            List<?> items = (List<?>) clipboard().getData(MODEL_FLAVOR);
            synchronized (items) {
                return new ArrayList<>(items);
            }
        } catch (UnsupportedFlavorException | IOException | IllegalStateException ex) {
            return new ArrayList<>();
        }
    }

    private static Clipboard clipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /** Puts only an image of the vertices and relations on the clipboard, for other programs. */
    public void copyImage(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        BufferedImage image = imageRenderer.render(vertices, edges);
        clipboard().setContents(new ModelSelectionTransferable(DnDConstants.ACTION_COPY, List.of(), List.of(),
                ImageRendererUtil.encode(image, "bmp"), ImageRendererUtil.encode(image, "png"), null, null, null, image),
                null);
    }
}
