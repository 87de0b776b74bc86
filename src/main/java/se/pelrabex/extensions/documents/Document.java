/*
 * Gives the title and icon URL of a document that can be linked.
 */
package se.pelrabex.extensions.documents;

import java.net.URL;

/**
 * A document that can be linked to models and symbols.
 */
public interface Document {

    String getTitle();

    URL getIcon();
}
