/*
 * Converts between the two views without copying. An MTDocument that is already a Document passes
 * through as itself, and any other is wrapped in the private Link. asMTDocument unwraps a Link
 * again, so asMTDocument(asDocument(d)) yields d either way.
 */
package se.pelrabex.mt.drawingboard;

import java.net.URL;
import java.util.Optional;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocument;

/**
 * Moves between the two views of a document: the Document that models and symbols link to and
 * the stored MTDocument.
 */
public final class DocumentUtils {

    private DocumentUtils() {
    }

    /** The stored document behind the link, empty when it is none. */
    public static Optional<MTDocument> asMTDocument(Document document) {
        if (document instanceof MTDocument) {
            return Optional.of((MTDocument) document);
        }
        // A null argument and any Document that is neither an MTDocument nor a Link give empty.
        return document instanceof Link ? Optional.of(((Link) document).document) : Optional.empty();
    }

    /**
     * A Document for the stored document: the document itself where it is one, so that the link
     * is to the stored object; else a live view that asMTDocument unwraps.
     */
    public static Document asDocument(MTDocument document) {
        return document instanceof Document ? (Document) document : new Link(document);
    }

    /**
     * Link keeps no copies: it forwards the title and icon to the stored document on every call,
     * so they follow later changes.
     */
    private static final class Link implements Document {

        private final MTDocument document;

        Link(MTDocument document) {
            this.document = document;
        }

        @Override
        public String getTitle() {
            return document.getTitle();
        }

        @Override
        public URL getIcon() {
            return document.getIcon();
        }
    }
}
