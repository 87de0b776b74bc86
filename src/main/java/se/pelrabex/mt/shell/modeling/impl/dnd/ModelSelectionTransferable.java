/*
 * Packages a dragged model selection as a Transferable that offers the model nodes plus optional
 * renderings: bitmap, PNG, EMF, SVG, an image file list and, on macOS, a java.awt image. The
 * static block maps the image MIME flavors to native clipboard formats in the default
 * SystemFlavorMap. The constructor records the current repository's UUID, builds the node list and
 * offers a flavor only for each input that is present. getTransferData first calls
 * isDataFlavorSupported, then returns the payload for the first flavor that matches.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import galvovan.Application;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * 
 * An implementation of a data transferable object, used to supply a drag copy
 * of a model selection.
 * 
 */
public class ModelSelectionTransferable implements Transferable {
	private static final DataFlavor modelFlavor = new ModelFlavor();

	private static final DataFlavor vectorFlavor = new DataFlavor("image/x-emf", "Enhanced Meta File");
	private static final DataFlavor filesFlavor = DataFlavor.javaFileListFlavor;

	private static final DataFlavor pngFlavor = new DataFlavor("image/png", "PNG");
	/**
	 * The bitmap flavors differ only in MIME name and all map to the DIB native, so a consumer
	 * asking for any common BMP type is served the same bytes.
	 */
	private static final DataFlavor bitmapFlavor = new DataFlavor("image/bmp", "DIB");
	private static final DataFlavor xbitmapFlavor = new DataFlavor("image/x-bmp", "DIB");
	private static final DataFlavor winbitmapFlavor = new DataFlavor("image/x-win-bmp", "DIB");
	private static final DataFlavor winbitmapFlavor2 = new DataFlavor("image/x-win-bitmap", "DIB");
	private static final DataFlavor msbitmapFlavor = new DataFlavor("image/x-ms-bmp", "DIB");
	
	private static final DataFlavor svgFlavor = new DataFlavor("image/svg+xml; class=java.io.InputStream", "Scalable Vector Graphic");

	static {
		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(vectorFlavor,
				"ENHMETAFILE");

		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(pngFlavor,
				"PNG");
		
		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(bitmapFlavor,
				"DIB");
		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(xbitmapFlavor,
				"DIB");
		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(winbitmapFlavor,
				"DIB");
		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(winbitmapFlavor2,
				"DIB");
		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(msbitmapFlavor,
				"DIB");
		
		((SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap()).addUnencodedNativeForFlavor(svgFlavor,"image/svg+xml");
		
	}

	/**
	 * Built once in the constructor; its order is the preference order that getTransferDataFlavors
	 * reports: model, files, bitmaps, PNG, EMF, SVG, then image.
	 */
	private List<DataFlavor> flavors;

	/**
	 * Captured at construction and compared with the current repository on every support check, so
	 * model data cannot be dropped into another repository.
	 */
	private final String repoUUID;
	/**
	 * A raw list holding vertices, then edges, then the action as a trailing Integer. For example,
	 * two vertices, one edge and action 1 give [v1, v2, e1, 1].
	 */
	private final List nodes;

	private final byte[] bitmapData;
	private final byte[] pngData;
	private final byte[] mVectorData;
	private final byte[] svg;

	private final List imageFiles;

	private final BufferedImage image;

	public ModelSelectionTransferable(int aAction, List<MTCompleteVertex> aVertices, List<MTCompleteEdge> aEdges,
			byte[] bitmap, byte[] png, byte[] aVector, byte[] svg, File imageFile, BufferedImage image) {

		repoUUID = ExtensionFramework.getStore().getCurrentRepository().getUUID();
		nodes = Collections.synchronizedList(new ArrayList());

		nodes.addAll(aVertices);
		nodes.addAll(aEdges);
		// Appended last so a consumer can read the action from the final element.
		nodes.add(aAction);

		mVectorData = aVector;

		// The files flavor is offered only when imageFile is non-null, so a consumer never asks
		// for this list when it would hold a null entry.
		imageFiles = Arrays.asList(imageFile);

		bitmapData = bitmap;

		pngData = png;
		
		this.image = image;
		
		this.svg = svg;

		flavors = new ArrayList<>();

		// Edges alone do not make the model flavor available; at least one vertex is required.
		if (!aVertices.isEmpty()) {
			flavors.add(modelFlavor);
		}

		if (imageFile != null) {
			flavors.add(filesFlavor);
		}

		if (bitmap != null) {
			flavors.add(bitmapFlavor);
			flavors.add(xbitmapFlavor);
			flavors.add(winbitmapFlavor);
			flavors.add(winbitmapFlavor2);
			flavors.add(msbitmapFlavor);
		}

		if (png != null) {
			flavors.add(pngFlavor);
		}

		if (aVector != null) {
			flavors.add(vectorFlavor);
		}
		
		if (svg != null) {
			flavors.add(svgFlavor);
		}

		// The AWT image is offered only on macOS, even when an image was supplied.
		if (Application.MAC_OS_X && image != null) {
			flavors.add(DataFlavor.imageFlavor);
		}

	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors.toArray(new DataFlavor[0]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor.match(modelFlavor)) {
			// Model data is offered only with a vertex, and can only be dropped while the repository
			// that was current when the drag began is still open. After a repository switch this
			// flavor is reported as unsupported.
			return flavors.contains(modelFlavor) && ExtensionFramework.getStore().getCurrentRepository().getUUID().equals(repoUUID);
		}

		// modelFlavor is left out here so that the repository check above is the only way it can
		// be accepted.
		return flavors.stream().filter(f -> f != modelFlavor).anyMatch(f -> flavor.match(f));
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}

		if (flavor.match(modelFlavor)) {
			// Repeats the repository check, so if the repository changes between the support check
			// and this one, an empty list is returned instead of the nodes.
			if (ExtensionFramework.getStore().getCurrentRepository().getUUID().equals(repoUUID)) {
				return nodes;
			}

			return new ArrayList();
		}

		if (flavor.match(filesFlavor)) {
			return imageFiles;
		}

		// The null check is extra protection, because the bitmap flavors are only offered when
		// bitmap data exists.
		if ((flavor.match(bitmapFlavor) ||
			 flavor.match(xbitmapFlavor) ||
			 flavor.match(winbitmapFlavor) ||
			 flavor.match(winbitmapFlavor2) ||
			 flavor.match(msbitmapFlavor)
			 ) && bitmapData != null) {
			
			// The first 14 bytes are the BMP file header, which the Windows DIB format leaves out.
			// For example, a 1078-byte BMP becomes a 1064-byte stream. The data must be at least
			// 14 bytes long.
			if (Application.WINDOWS) {
				return new ByteArrayInputStream(bitmapData,14,bitmapData.length - 14);
			} else {
				return new ByteArrayInputStream(bitmapData);
			}
		}

		if (flavor.match(pngFlavor)) {
			// Each request gets a new stream over the same array, so repeated reads start at the
			// beginning.
			return new ByteArrayInputStream(pngData);
		}

		if (flavor.match(vectorFlavor)) {
			return new ByteArrayInputStream(mVectorData);
		}
		
		if (flavor.match(svgFlavor)) {
			return new ByteArrayInputStream(svg);
		}

		if (flavor.match(DataFlavor.imageFlavor)) {
			return image;
		}

		throw new UnsupportedFlavorException(flavor);
	}

}
