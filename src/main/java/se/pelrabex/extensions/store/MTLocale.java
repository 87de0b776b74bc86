/*
 * Gives the URL of a language's flag icon at a requested size.
 */
package se.pelrabex.extensions.store;

import java.net.URL;

/**
 * The flag of a language.
 */
public interface MTLocale {

    URL getIconURL(int size);
}
