/*
 * Gives the title and icon URL of a kind of layer.
 */
package se.pelrabex.extensions.store;

import java.net.URL;

/**
 * A kind of layer of the repository.
 */
public interface MTLayerType {

    String getTitle();

    URL getIconURL();
}
