/*
 * Gives the title and icon URL of a referenced document.
 */
package se.pelrabex.extensions.store;

import java.net.URL;

/**
 * A reference to a document.
 */
public interface MTDocumentHeader {

    String getTitle();

    URL getIcon();
}
